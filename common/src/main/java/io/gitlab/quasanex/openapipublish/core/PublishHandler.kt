package io.gitlab.quasanex.openapipublish.core

import com.fasterxml.jackson.databind.JsonNode
import io.gitlab.quasanex.openapipublish.common.OpenAPIPublishUtils
import jakarta.ws.rs.client.Entity
import jakarta.ws.rs.core.Response
import java.io.File
import org.apache.commons.io.FilenameUtils

/**
 * Sends one api file to a registry for the [Publisher]
 */
interface PublishHandler {

    /**
     * Publishes the given api, read from the given file, under the given version
     *
     * @return the registry's response
     */
    fun publish(file: File, api: JsonNode, version: String): Response

    companion object {

        /**
         * Builds the request body for an api: pretty JSON for a .json file, pretty YAML otherwise
         */
        fun entity(file: File, api: JsonNode): Entity<String> {
            return if (OpenAPIPublishUtils.isJson(FilenameUtils.getExtension(file.name))) {
                Entity.entity(OpenAPIPublishUtils.jsonPretty(api), "application/json")
            } else {
                Entity.entity(OpenAPIPublishUtils.yamlPretty(api), "application/yaml")
            }
        }
    }
}
