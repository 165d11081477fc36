package io.gitlab.quasanex.openapipublish.common

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.dataformat.yaml.YAMLGenerator
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper
import jakarta.ws.rs.core.Response
import java.io.File
import java.net.URI
import org.apache.commons.io.FilenameUtils

class OpenAPIPublishUtils {

    companion object {

        val objectMapper: ObjectMapper
            = ObjectMapper()

        val yamlMapper
            = YAMLMapper()
                .disable(YAMLGenerator.Feature.WRITE_DOC_START_MARKER)
                .enable(YAMLGenerator.Feature.INDENT_ARRAYS)
                .disable(YAMLGenerator.Feature.ALWAYS_QUOTE_NUMBERS_AS_STRINGS)
                .findAndRegisterModules()

        /**
         * Enum representing the api file extension types supported by this library
         */
        enum class ExtensionType {
            JSON, YML
        }

        /**
         * This method appends a local path (usually a location extracted from a $ref field in the middle of a document)
         * to the base path of the file that references it. This is done to account for the fact that the local file path
         * in the ref may not work as is, since it is usually relative to the file containing the reference
         */
        fun normalizePath(basePathToReferencingFile: String, localPathToReference: String): String? {
            // Trimming the trailing slash avoids a doubled separator. For example, "specs/" and
            // "../common/a.yml" become "specs/../common/a.yml", which normalizes to
            // "common/a.yml".
            val absolutePath = basePathToReferencingFile.trimEnd('/') + "/" + localPathToReference
            return normalizePath(absolutePath)
        }

        fun normalizePath(path: String): String? {
            // FilenameUtils.normalize returns null when ".." climbs above the root, and it
            // converts separators to the system separator.
            return FilenameUtils.normalize(path)
        }

        /**
         * Pads the given filename to include some prefix and suffix
         */
        fun fileName(fileName: String, prefix: String = "", suffix: String = ""): String {
            // For example, fileName("api.yml", "v1-", "-final") gives "v1-api-final.yml". A name
            // with no extension still gets a trailing dot, so "api" gives "api.".
            return prefix + FilenameUtils.removeExtension(fileName) + suffix + "." + FilenameUtils.getExtension(fileName)
        }

        /**
         * Reads the contents of an api file into a JSON node, trying JSON first and then YAML
         *
         * @return the parsed node, or null if the content could not be parsed
         */
        fun readContent(api: String): JsonNode? {
            // JSON is tried first because YAML parsing accepts most JSON as well, so valid JSON
            // always goes through the JSON mapper. Either parser failing yields null rather than
            // an exception.
            return readContentJson(api) ?: readContentYaml(api)
        }

        fun readContentJson(api: String): JsonNode? {
            return try {
                objectMapper.readTree(api)
            } catch (e: Exception) {
                null
            }
        }

        fun readContentYaml(api: String): JsonNode? {
            return try {
                yamlMapper.readTree(api)
            } catch (e: Exception) {
                null
            }
        }

        /**
         * Determines if the given file would be supported by this library based
         * on its extension and schema
         */
        fun isFileSupported(file: File): Boolean {
            val fileExtension = FilenameUtils.getExtension(file.name)
            // Extension matching is case-sensitive, so "API.JSON" is rejected.
            if (!isFileExtensionSupported(fileExtension)) {
                return false
            }
            // The extension only gates the check. The content itself may parse as either format.
            val node = readContent(file.readText())
            if (node == null || !isApiSupported(node)) {
                return false
            }
            return true
        }

        fun isFileExtensionSupported(fileExtension: String): Boolean {
            return isJson(fileExtension) || isYaml(fileExtension)
        }

        fun isJson(fileExtension: String): Boolean {
            return fileExtension == "json"
        }

        fun isYaml(fileExtension: String): Boolean {
            return fileExtension == "yml" || fileExtension == "yaml"
        }

        /**
         * Checks if the api is a used library's supported types
         */
        fun isApiSupported(node: JsonNode): Boolean {
            return isOpenAPI(node) || isAsyncAPI(node) || isSwaggerAPI(node)
        }

        /**
         * Checks if the given api is in OpenAPI v3.x format by finding the "$.openapi" node
         */
        fun isOpenAPI(node: JsonNode): Boolean {
            // Only the key's presence is checked, not its value. An explicit null counts as
            // present.
            return node.get("openapi") != null
        }

        /**
         * Checks if the given api is in AsyncAPI format by finding the "$.asyncapi" node
         */
        fun isAsyncAPI(node: JsonNode): Boolean {
            return node.get("asyncapi") != null
        }

        /**
         * Checks if the given api is an OpenAPI V2.0 API by finding the "$.swagger" node
         */
        fun isSwaggerAPI(node: JsonNode): Boolean {
            return node.get("swagger") != null
        }

        /**
         * Builds a URI for a given api file based on the name of the
         * file, the version of the api, and the desired destination directory
         *
         * @param fileName The name of the file, including extension
         * @param version  the version of the api
         * @param destination the desired destination directory
         */
        fun buildFileURI(fileName: String, version: String, destination: URI): URI {
            // For example, "/apis/", "pets.yml" and "1.0" give "/apis/pets/1.0/pets.yml". The URI
            // constructor throws URISyntaxException on illegal characters such as spaces.
            val uri = destination.toString().trimEnd('/') +
                    "/" +
                    FilenameUtils.removeExtension(fileName) +
                    "/" +
                    version +
                    "/" +
                    fileName
            return URI(uri)
        }

        /**
         * Sets the "version" field in the given api
         */
        fun setApiVersion(node: JsonNode, version: String) {
            if (isAsyncAPI(node) || isOpenAPI(node) || isSwaggerAPI(node)) {
                // A missing "info" is skipped silently. If "info" is not an object, the cast
                // throws ClassCastException.
                node.get("info")?.let { info ->
                    (info as ObjectNode).put("version", version)
                }
            }
        }

        /**
         * Gets the api version from the given api
         *
         * @return the version, or null if it can't be found
         */
        fun getApiVersion(node: JsonNode): String? {
            if (isAsyncAPI(node) || isOpenAPI(node) || isSwaggerAPI(node)) {
                node.get("info")?.let { info ->
                    return info.get("version")?.takeIf { it.isTextual || it.isNumber }?.asText()
                }
            }
            return null
        }

        fun yamlPretty(node: JsonNode): String {
            return yamlMapper.writerWithDefaultPrettyPrinter().writeValueAsString(node)
        }

        fun jsonPretty(node: JsonNode): String {
            return objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(node)
        }

        fun isSuccessfulResponse(statusCode: Int): Boolean {
            // SUCCESSFUL covers status codes 200 through 299.
            return Response.Status.Family.familyOf(statusCode) == Response.Status.Family.SUCCESSFUL
        }
    }
}
