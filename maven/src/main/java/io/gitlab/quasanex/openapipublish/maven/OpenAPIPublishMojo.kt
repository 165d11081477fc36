/*
 * Runs the openapi-publish goal, which is bound to the deploy phase by default. Maven fills the
 * fields below from the POM configuration. execute then wraps them in a GenericHttpPublishHandler,
 * hands that to a Publisher and calls publish once.
 */
package io.gitlab.quasanex.openapipublish.maven

import io.gitlab.quasanex.openapipublish.core.Publisher
import io.gitlab.quasanex.openapipublish.core.publisherHandlers.GenericHttpPublishHandler

import java.net.URI

import org.apache.maven.plugin.AbstractMojo
import org.apache.maven.plugins.annotations.LifecyclePhase
import org.apache.maven.plugins.annotations.Mojo
import org.apache.maven.plugins.annotations.Parameter

/**
 * Maven Mojo for the `openapi-publish` goal
 */
@Mojo(name = "openapi-publish", defaultPhase = LifecyclePhase.DEPLOY)
class OpenAPIPublishMojo : AbstractMojo() {

    /**
     * Required: Maven fails the build before execute if this is missing, so the lateinit field is
     * always set when it is read.
     */
    @Parameter(required = true)
    lateinit var apiDir: String

    /**
     * Optional: this stays null when the POM omits it and reaches Publisher as null.
     */
    @Parameter
    var apiVersion: String? = null

    /**
     * The configured text must form a valid URI.
     */
    @Parameter(required = true)
    lateinit var destinationURI: URI

    @Parameter
    var registryAuthHeaders: Map<String, String>? = null

    @Parameter
    var filePrefix: String? = null

    @Parameter
    var fileSuffix: String? = null

    @Parameter
    var httpMethod: String? = null

    @Parameter
    var ignoreFailures: Boolean? = null

    @Parameter
    var ignoreFailedOverwrite: Boolean? = null

    /**
     * The first four Publisher arguments are positional, so their order must match Publisher's
     * constructor. The handler's arguments are named, so their order is free.
     */
    override fun execute() {
        Publisher(
            apiDir,
            apiVersion,
            ignoreFailures,
            ignoreFailedOverwrite,
            // the handler's first parameter keeps its default
            GenericHttpPublishHandler(
                registryAuthHeaders = registryAuthHeaders,
                httpMethod = httpMethod,
                destinationURI = destinationURI,
                filePrefix = filePrefix,
                fileSuffix = fileSuffix
            )
        ).publish()
    }
}
