// Stand-in for SwaggerHub's Registry API, the calls that the swaggerhub-publish goal makes, on loopback:
// POST /apis/{owner}/{api}, PUT /apis/{owner}/{api}/{version}/settings/lifecycle and GET /apis/{owner}/{api}/{version}.
// Run: java stubs/SwaggerHub.java PORT (0 takes a free port).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SwaggerHub {
    /** Stored definitions and the versions that are published, keyed by owner/api/version */
    static final Map<String, String> definitions = new HashMap<>();
    static final Map<String, Boolean> published = new HashMap<>();

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/apis/", SwaggerHub::handle);
        server.start();
        System.out.println(server.getAddress().getPort());
    }

    static synchronized void handle(HttpExchange exchange) throws java.io.IOException {
        String method = exchange.getRequestMethod();
        String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            query.put(pair.split("=", 2)[0], pair.split("=", 2)[1]);
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
        String versionKey = path.length > 3 ? path[1] + "/" + path[2] + "/" + path[3] : null;
        String answer = "";
        int status = 404;
        // isPrivate is parsed but never used here, while SwaggerHub sets the api's visibility from
        // it.
        if (method.equals("POST") && path.length == 3) {
            String version = query.getOrDefault("version", find("(?m)^\\s*\"?version\"?\\s*:\\s*[\"']?([^\"'\\s,]+)", body));
            String key = path[1] + "/" + path[2] + "/" + version;
            // Any Authorization value passes here, unlike SwaggerHub, which rejects a key it does
            // not know.
            if (exchange.getRequestHeaders().getFirst("Authorization") == null) {
                status = 401;
            } else if (published.getOrDefault(key, false) && !"true".equals(query.get("force"))) {
                status = 409;
            } else {
                status = definitions.put(key, body) == null ? 201 : 200;
            }
        } else if (!definitions.containsKey(versionKey)) {
            status = 404;
        } else if (method.equals("PUT") && path.length == 6 && path[4].equals("settings") && path[5].equals("lifecycle")) {
            published.put(versionKey, Boolean.parseBoolean(find("\"published\"\\s*:\\s*(true|false)", body)));
            status = 200;
        } else if (method.equals("GET") && path.length == 4) {
            answer = definitions.get(versionKey);
            status = 200;
        }
        System.out.println(method + " " + exchange.getRequestURI() + " " + status);
        byte[] bytes = answer.getBytes("UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    static String find(String regex, String text) {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        return matcher.find() ? matcher.group(1) : null;
    }
}
