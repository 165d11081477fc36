/*
 * Checks the OpenAPIPublishUtils and Utils helpers directly on temporary files and strings: which
 * files count as apis, parsing, reading and stamping the version, building the file name and URI,
 * and pretty printing.
 */
package io.gitlab.quasanex.openapipublish.common

import java.io.File
import java.net.URI
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/**
 * The helper rules that both goals rest on
 */
class OpenAPIPublishUtilsTest {

    private val openApiYaml = "openapi: 3.0.3\ninfo:\n  title: Pets\n  version: 1.0.0\npaths: {}\n"

    /**
     * Each call gets its own temporary folder, so files never meet.
     */
    private fun file(name: String, content: String): File {
        return File(Files.createTempDirectory("apis").toFile(), name).apply { writeText(content) }
    }

    @Test
    fun `isFileSupported takes a known extension with a known api`() {
        assertTrue(OpenAPIPublishUtils.isFileSupported(file("pets.yaml", openApiYaml)))
        // A .json file holding YAML still passes, so the content is parsed apart from the
        // extension.
        assertTrue(OpenAPIPublishUtils.isFileSupported(file("pets.json", openApiYaml)))
        assertTrue(OpenAPIPublishUtils.isFileSupported(file("events.yml", "asyncapi: 2.6.0")))
        assertFalse(OpenAPIPublishUtils.isFileSupported(file("pets.txt", openApiYaml)))
        // Content that parses but has no api key like openapi or asyncapi is refused, as is
        // content that does not parse.
        assertFalse(OpenAPIPublishUtils.isFileSupported(file("config.yml", "title: Pets")))
        assertFalse(OpenAPIPublishUtils.isFileSupported(file("broken.json", "{\"openapi\": [")))
    }

    @Test
    fun `readContent reads JSON and YAML and gives null for neither`() {
        assertEquals("2.0", OpenAPIPublishUtils.readContent("{\"swagger\": \"2.0\"}")!!.get("swagger").textValue())
        assertEquals("3.0.3", OpenAPIPublishUtils.readContent(openApiYaml)!!.get("openapi").textValue())
        assertNull(OpenAPIPublishUtils.readContent("{\"openapi\": ["))
    }

    @Test
    fun `the api version is read and stamped in info`() {
        val api = OpenAPIPublishUtils.readContent(openApiYaml)!!
        assertEquals("1.0.0", OpenAPIPublishUtils.getApiVersion(api))
        OpenAPIPublishUtils.setApiVersion(api, "2.0.0")
        assertEquals("2.0.0", OpenAPIPublishUtils.getApiVersion(api))
        // The stamped version is written as a string, so the YAML output quotes it.
        assertContains(OpenAPIPublishUtils.yamlPretty(api), "version: \"2.0.0\"")

        val untitled = OpenAPIPublishUtils.readContent("openapi: 3.0.3")!!
        // With no info object the stamp adds nothing, so the version stays null.
        OpenAPIPublishUtils.setApiVersion(untitled, "2.0.0")
        assertNull(OpenAPIPublishUtils.getApiVersion(untitled))
        // An info.version without an openapi key reads as null.
        assertNull(OpenAPIPublishUtils.getApiVersion(OpenAPIPublishUtils.readContent("info:\n  version: 1.0.0")!!))
        // A numeric version comes back as its text, 2.
        assertEquals("2", OpenAPIPublishUtils.getApiVersion(OpenAPIPublishUtils.readContent("openapi: 3.0.3\ninfo:\n  version: 2")!!))
    }

    @Test
    fun `fileName and buildFileURI place the file under its name and version`() {
        val fileName = OpenAPIPublishUtils.fileName("pets.yaml", "v-", "-api")
        assertEquals("v-pets-api.yaml", fileName)
        assertEquals(
            URI("https://registry/apis/v-pets-api/1.0.0/v-pets-api.yaml"),
            OpenAPIPublishUtils.buildFileURI(fileName, "1.0.0", URI("https://registry/apis/"))
        )
    }

    @Test
    fun `Utils reads an OpenAPI definition and pretty prints it`() {
        assertEquals("Pets", Utils.readContents(openApiYaml)!!.info.title)
        assertContains(Utils.jsonPretty(openApiYaml), "\"title\" : \"Pets\"")
        // Extension fields such as x-logo are kept in the JSON output, two spaces in at the top
        // level.
        assertContains(Utils.jsonPretty(openApiYaml.replace("paths", "x-logo: pets.png\npaths")), "\n  \"x-logo\" : \"pets.png\"")
        assertContains(Utils.yamlPretty(openApiYaml), "title: Pets")
        // On unparseable text jsonPretty gives an empty string while yamlPretty throws.
        assertEquals("", Utils.jsonPretty("{\"openapi\": ["))
        assertFailsWith<Exception> { Utils.yamlPretty("{\"openapi\": [") }
    }
}
