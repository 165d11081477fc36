// Stand-in for any HTTP registry that the openapi-publish goal writes to, on loopback.
// A PUT or POST stores the body at its path (201), a second write to a stored path is refused (409),
// and a GET answers the stored body (200) or 404. Run: java stubs/GenericRegistry.java PORT (0 takes a free port).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GenericRegistry {
    static final Map<String, byte[]> stored = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", GenericRegistry::handle);
        server.start();
        System.out.println(server.getAddress().getPort());
    }

    static void handle(HttpExchange exchange) throws java.io.IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        int status;
        if (exchange.getRequestMethod().equals("GET")) {
            body = stored.get(path);
            status = body == null ? 404 : 200;
        } else {
            status = stored.putIfAbsent(path, body) == null ? 201 : 409;
            body = null;
        }
        System.out.println(exchange.getRequestMethod() + " " + path + " Authorization=" + exchange.getRequestHeaders().getFirst("Authorization") + " " + status);
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) exchange.getResponseBody().write(body);
        exchange.close();
    }
}
