/*
 * Saves the api with a POST carrying isPrivate, version and force, with isPrivate and force false
 * unless set. When publishApiVersion is true and the save succeeded, it closes that response and
 * PUTs published true to the version's lifecycle. Whichever response came last goes back to
 * Publisher, which judges its status.
 */
package io.gitlab.quasanex.openapipublish.core.publisherHandlers

import com.fasterxml.jackson.databind.JsonNode
import io.gitlab.quasanex.openapipublish.common.OpenAPIPublishUtils
import io.gitlab.quasanex.openapipublish.core.PublishHandler
import jakarta.ws.rs.client.Client
import jakarta.ws.rs.client.ClientBuilder
import jakarta.ws.rs.client.Entity
import jakarta.ws.rs.client.Invocation
import jakarta.ws.rs.client.WebTarget
import jakarta.ws.rs.core.Response
import java.io.File
import org.apache.commons.io.FilenameUtils

/**
 * Saves each api to SwaggerHub's Registry API under the file's name without its extension,
 * then marks the version published when publishApiVersion is true
 */
class SwaggerHubPublisher(
    private val client: Client = ClientBuilder.newClient(),
    private val swaggerHubOnPremiseUrl: String?,
    private val apiKey: String?,
    private val owner: String,
    private val privateApi: Boolean?,
    private val force: Boolean?,
    private val publishApiVersion: Boolean?
) : PublishHandler {

    override fun publish(file: File, api: JsonNode, version: String): Response {
        val target = client.target(swaggerHubOnPremiseUrl ?: "https://api.swaggerhub.com")
            .path("apis").path(owner).path(FilenameUtils.removeExtension(file.name))
        val saved = request(
            target.queryParam("isPrivate", privateApi ?: false)
                .queryParam("version", version)
                .queryParam("force", force ?: false)
        ).post(PublishHandler.entity(file, api))
        // A failed save, such as a 401 or 409, is returned as is, so the lifecycle call never runs
        // for it.
        if (publishApiVersion != true || !OpenAPIPublishUtils.isSuccessfulResponse(saved.status)) {
            return saved
        }
        saved.close()
        // For owner o, pets.yaml and version 1.0.0 this is apis/o/pets/1.0.0/settings/lifecycle.
        return request(target.path(version).path("settings/lifecycle").queryParam("force", force ?: false))
            .put(Entity.json("{\"published\":true}"))
    }

    private fun request(target: WebTarget): Invocation.Builder {
        val request = target.request()
        // The key goes out as the whole header value, and with no key no header is sent.
        apiKey?.let { request.header("Authorization", it) }
        return request
    }
}
