/*
 * Walks apiDir and hands each supported file, in path order, to the PublishHandler after parsing
 * it and stamping apiVersion when set. A missing version, a thrown exception or an unsuccessful
 * status goes to fail, which throws and stops the walk unless ignoreFailures is true; a 409 only
 * warns when ignoreFailedOverwrite is true.
 */
package io.gitlab.quasanex.openapipublish.core

import io.gitlab.quasanex.openapipublish.common.OpenAPIPublishUtils
import java.io.File
import org.slf4j.LoggerFactory

/**
 * Publishes every supported api file under a folder through the given handler
 */
class Publisher(
    private val apiDir: String,
    private val apiVersion: String?,
    private val ignoreFailures: Boolean?,
    private val ignoreFailedOverwrite: Boolean?,
    private val handler: PublishHandler
) {

    private val logger = LoggerFactory.getLogger(Publisher::class.java)

    /**
     * Publishes the supported files under apiDir, subfolders included, in path order
     *
     * @throws RuntimeException on the first failure, unless ignoreFailures is true
     */
    fun publish() {
        File(apiDir).walkTopDown()
            .filter { it.isFile && OpenAPIPublishUtils.isFileSupported(it) }
            .sortedBy { it.path }
            .forEach { publish(it) }
    }

    private fun publish(file: File) {
        val api = OpenAPIPublishUtils.readContent(file.readText())!!
        // The stamp comes before the version is read, so the override is both the version sent and
        // the one written into the body; an api with no info still has none.
        apiVersion?.let { OpenAPIPublishUtils.setApiVersion(api, it) }
        val version = OpenAPIPublishUtils.getApiVersion(api)
            ?: return fail("Failed to publish $file: it has no version")
        val response = try {
            handler.publish(file, api, version)
        } catch (e: Exception) {
            // Connection errors thus also fall under ignoreFailures, and the return skips only
            // this file.
            return fail("Failed to publish $file version $version: $e")
        }
        val status = response.status
        val body = response.readEntity(String::class.java)
        if (OpenAPIPublishUtils.isSuccessfulResponse(status)) {
            logger.info("Published $file version $version (status $status)")
        } else if (status == 409 && ignoreFailedOverwrite == true) {
            logger.warn("Did not overwrite $file version $version (status 409): $body")
        } else {
            fail("Failed to publish $file version $version (status $status): $body")
        }
    }

    private fun fail(message: String) {
        if (ignoreFailures == true) {
            logger.warn(message)
        } else {
            throw RuntimeException(message)
        }
    }
}
