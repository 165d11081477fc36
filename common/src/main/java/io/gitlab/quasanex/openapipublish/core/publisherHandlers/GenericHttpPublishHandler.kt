/*
 * Builds the target URI from the file's prefixed and suffixed name and the version, adds any auth
 * headers and sends the body with httpMethod, PUT by default.
 */
package io.gitlab.quasanex.openapipublish.core.publisherHandlers

import com.fasterxml.jackson.databind.JsonNode
import io.gitlab.quasanex.openapipublish.common.OpenAPIPublishUtils
import io.gitlab.quasanex.openapipublish.core.PublishHandler
import jakarta.ws.rs.client.Client
import jakarta.ws.rs.client.ClientBuilder
import jakarta.ws.rs.core.Response
import java.io.File
import java.net.URI

/**
 * Sends each api to `{destinationURI}/{name}/{version}/{file}` on any HTTP registry
 */
class GenericHttpPublishHandler(
    private val client: Client = ClientBuilder.newClient(),
    private val registryAuthHeaders: Map<String, String>?,
    private val httpMethod: String?,
    private val destinationURI: URI,
    private val filePrefix: String?,
    private val fileSuffix: String?
) : PublishHandler {

    override fun publish(file: File, api: JsonNode, version: String): Response {
        val fileName = OpenAPIPublishUtils.fileName(file.name, filePrefix ?: "", fileSuffix ?: "")
        val request = client.target(OpenAPIPublishUtils.buildFileURI(fileName, version, destinationURI)).request()
        registryAuthHeaders?.forEach { (name, value) -> request.header(name, value) }
        // The body's format follows the file's extension, not httpMethod.
        return request.method(httpMethod ?: "PUT", PublishHandler.entity(file, api))
    }
}
