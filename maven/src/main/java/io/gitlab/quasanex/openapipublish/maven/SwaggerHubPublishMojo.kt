/*
 * Runs the swaggerhub-publish goal, which is bound to the deploy phase by default. It mirrors
 * OpenAPIPublishMojo: it passes the same four leading Publisher arguments, but a
 * SwaggerHubPublisher built from the SwaggerHub settings takes the place of the HTTP handler.
 */
package io.gitlab.quasanex.openapipublish.maven

import io.gitlab.quasanex.openapipublish.core.Publisher
import io.gitlab.quasanex.openapipublish.core.publisherHandlers.SwaggerHubPublisher

import org.apache.maven.plugin.AbstractMojo
import org.apache.maven.plugins.annotations.LifecyclePhase
import org.apache.maven.plugins.annotations.Mojo
import org.apache.maven.plugins.annotations.Parameter

@Mojo(name = "swaggerhub-publish", defaultPhase = LifecyclePhase.DEPLOY)
class SwaggerHubPublishMojo : AbstractMojo() {

    @Parameter(required = true)
    lateinit var apiDir: String

    @Parameter
    var apiVersion: String? = null

    /**
     * Unlike destinationURI in the HTTP goal, this stays a plain nullable String.
     */
    @Parameter
    var swaggerHubOnPremiseUrl: String? = null

    /**
     * Optional: when it is unset, null reaches SwaggerHubPublisher.
     */
    @Parameter
    var apiKey: String? = null

    /**
     * Required: Maven checks that it is present before execute runs, so this lateinit field is
     * safe to read there.
     */
    @Parameter(required = true)
    lateinit var owner: String

    @Parameter
    var privateApi: Boolean? = null

    @Parameter
    var force: Boolean? = null

    @Parameter
    var publishApiVersion: Boolean? = null

    @Parameter
    var ignoreFailures: Boolean? = null

    @Parameter
    var ignoreFailedOverwrite: Boolean? = null

    /**
     * Publisher gets apiDir, apiVersion, ignoreFailures and ignoreFailedOverwrite by position, so
     * reordering them would silently swap values of the same type.
     */
    override fun execute() {
        Publisher(
            apiDir,
            apiVersion,
            ignoreFailures,
            ignoreFailedOverwrite,
            // the publisher's first parameter keeps its default
            SwaggerHubPublisher(
                swaggerHubOnPremiseUrl = swaggerHubOnPremiseUrl,
                apiKey = apiKey,
                owner = owner,
                privateApi = privateApi,
                force = force,
                publishApiVersion = publishApiVersion
            )
        ).publish()
    }
}
