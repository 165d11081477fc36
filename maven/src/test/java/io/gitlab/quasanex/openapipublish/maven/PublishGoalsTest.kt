/*
 * Runs the openapi-publish and swaggerhub-publish goals end to end. The companion starts the
 * GenericRegistry and SwaggerHub programs as child processes once for the class. Each test fills a
 * Mojo's fields as Maven would, calls execute and reads the result back over HTTP. The servers
 * keep their state across tests, so each test writes under its own path or owner.
 */
package io.gitlab.quasanex.openapipublish.maven

import java.io.File
import java.net.URI
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertFailsWith
import org.junit.jupiter.api.AfterAll

/**
 * Runs both goals as Maven sets them up, against the registry stand-ins in stubs/
 */
class PublishGoalsTest {

    companion object {
        private val stubs = mutableListOf<Process>()
        private val registry = start("GenericRegistry")
        private val swaggerHub = start("SwaggerHub")

        /** Starts a stand-in on a free port and gives its base URL */
        private fun start(stub: String): String {
            // The running Java command is given the .java source to run directly, with the path
            // relative to the working folder. Port 0 lets the server pick a free port.
            val process = ProcessBuilder(ProcessHandle.current().info().command().get(), "../stubs/$stub.java", "0")
                .redirectError(ProcessBuilder.Redirect.INHERIT)
                .start()
            stubs += process
            // readLine blocks until the server prints its port, which it does only after it
            // starts, so no test runs before it listens.
            return "http://localhost:" + process.inputReader().readLine()
        }

        @AfterAll
        @JvmStatic
        fun stop() {
            stubs.forEach { it.destroy() }
        }
    }

    private val pets = "openapi: 3.0.3\ninfo:\n  title: Pets\n  version: 1.0.0\npaths: {}\n"

    /** Writes the given files into a new folder and gives its path */
    private fun apiDir(vararg files: Pair<String, String>): String {
        val dir = Files.createTempDirectory("apis").toFile()
        // Parent folders are made first so names such as v2/store.json land in subfolders.
        files.forEach { (name, content) -> File(dir, name).apply { parentFile.mkdirs() }.writeText(content) }
        return dir.path
    }

    private fun genericGoal(apiDir: String, path: String) = OpenAPIPublishMojo().apply {
        this.apiDir = apiDir
        destinationURI = URI("$registry/$path")
    }

    private fun swaggerHubGoal(apiDir: String, owner: String) = SwaggerHubPublishMojo().apply {
        this.apiDir = apiDir
        this.owner = owner
        swaggerHubOnPremiseUrl = swaggerHub
        apiKey = "key"
    }

    @Test
    fun `openapi-publish sends each api with the stamped apiVersion`() {
        val swagger = """{"swagger": "2.0", "info": {"title": "Store", "version": "1.0.0"}, "paths": {}}"""
        // notes.txt is skipped as unsupported, and the nested store.json is published under its
        // file name alone.
        genericGoal(apiDir("pets.yaml" to pets, "v2/store.json" to swagger, "notes.txt" to "{"), "stamped").apply {
            apiVersion = "2.0.0"
            filePrefix = "my-"
            registryAuthHeaders = mapOf("Authorization" to "Bearer token")
        }.execute()

        assertContains(URI("$registry/stamped/my-pets/2.0.0/my-pets.yaml").toURL().readText(), "version: \"2.0.0\"")
        assertContains(URI("$registry/stamped/my-store/2.0.0/my-store.json").toURL().readText(), "\"version\" : \"2.0.0\"")
    }

    @Test
    fun `openapi-publish fails on a file with no version`() {
        val goal = genericGoal(apiDir("pets.yaml" to "openapi: 3.0.3\ninfo:\n  title: Pets\n"), "unversioned")
        assertFailsWith<RuntimeException> { goal.execute() }
    }

    @Test
    fun `a second publish of the same version fails on 409 unless ignoreFailedOverwrite`() {
        val goal = genericGoal(apiDir("pets.yaml" to pets), "twice")
        goal.execute()
        // The second execute writes the same path again, which the registry refuses with 409.
        assertContains(assertFailsWith<RuntimeException> { goal.execute() }.message!!, "409")
        goal.ignoreFailedOverwrite = true
        goal.execute()
    }

    @Test
    fun `swaggerhub-publish saves and publishes each api so that a later save needs force`() {
        val goal = swaggerHubGoal(apiDir("pets.yaml" to pets), "published").apply { publishApiVersion = true }
        goal.execute()
        assertContains(URI("$swaggerHub/apis/published/pets/1.0.0").toURL().readText(), "title: \"Pets\"")

        goal.publishApiVersion = false
        // Once the version is published a save without force gets 409, and setting force lets it
        // through.
        assertContains(assertFailsWith<RuntimeException> { goal.execute() }.message!!, "409")
        goal.force = true
        goal.execute()
    }

    @Test
    fun `swaggerhub-publish with no apiKey fails on 401 unless ignoreFailures`() {
        val goal = swaggerHubGoal(apiDir("pets.yaml" to pets), "keyless").apply { apiKey = null }
        // With no apiKey no Authorization header is sent and the server answers 401.
        assertContains(assertFailsWith<RuntimeException> { goal.execute() }.message!!, "401")
        goal.ignoreFailures = true
        goal.execute()
    }
}
