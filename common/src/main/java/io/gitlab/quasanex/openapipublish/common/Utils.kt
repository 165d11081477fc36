package io.gitlab.quasanex.openapipublish.common

import io.swagger.parser.OpenAPIParser
import io.swagger.v3.core.util.Json
import io.swagger.v3.core.util.Yaml
import io.swagger.v3.oas.models.OpenAPI
import io.swagger.v3.parser.core.models.ParseOptions
import org.apache.commons.io.FilenameUtils
import java.net.URI

class Utils {
	companion object {
		private val openAPIParser = OpenAPIParser()
		private val parseOptions = ParseOptions()

		init {
			// References are left unresolved, so $ref values stay as written in the returned
			// object.
			parseOptions.setResolve(false);
		}

		/**
		 * reads a yaml or json string into an OpenAPI object
		 */
		fun readContents(apiString: String): OpenAPI? {
			return this.openAPIParser.readContents(apiString, ArrayList(), parseOptions).openAPI;
		}

		/**
		 * reads an OpenAPI object from a given location
		 */
		fun read(location: String): OpenAPI? {
			return this.openAPIParser.readLocation(location, ArrayList(), parseOptions).openAPI
		}

		/**
		 * Joins a reference onto the path of the referencing file, then cleans up junk in the result,
		 * like getting rid of `.` or `../` or duplicate slashes
		 */
		fun normalizePath(basePathToReferencingFile: String, localPathToReference: String): String? {
			// Exactly one slash joins the parts: "specs/" or "specs" with "a.yaml" both give
			// "specs/a.yaml".
			val absolutePath: String = basePathToReferencingFile.trimEnd('/') + '/' + localPathToReference;
			return Utils.normalizePath(absolutePath);
		}

		/**
		 * Clean up junk in a JSON/YAML path, like getting rid of `.` or `../` or duplicate slashes
		 */
		fun normalizePath(path: String): String? {
			// Separators become the running system's own, and a path that climbs above its start,
			// such as "../a", gives null.
			return FilenameUtils.normalize(path);
		}

		fun isSuccessfulResponse(code: Int): Boolean {
			// Only 2xx counts: 204 is true, 300 is false.
			return code >= 200 && code < 300;
		}

		/**
		 * Turns a file name into another file name of the same extension
		 * @param fileName name of the file, including extension
		 * @param prefix string to prepend to the file name
		 * @param suffix string to append to the file name (before the extention)
		 * @return modified file name
		 */
		fun fileName(fileName: String, prefix: String = "", suffix: String = ""): String {
			// removing file extension
			return prefix + FilenameUtils.removeExtension(fileName) + suffix + "." +
					FilenameUtils.getExtension(fileName);
		}

		/**
		 * Converts an OpenAPI repo filepath into the corresponding web filepath
		 */
		fun buildFileURI(fileName: String, version: String, destination: URI): URI {
			// creating file path
			val baseName = FilenameUtils.removeExtension(fileName);
			// E.g. "/docs/", "pets.yaml" and "1.0" give "/docs/pets/1.0/pets.yaml". Characters
			// illegal in a URI make the constructor throw.
			val filePath: String = "${destination.toString().trimEnd('/')}/${baseName}/${version}/${fileName}";
			return URI(filePath);
		}

		/**
		 * converts the given openAPI contents to a pretty-printed yaml string
		 */
		fun yamlPretty(api: String): String {
			val parsed = this.readContents(api);
			if (parsed != null) {
				return this.yamlPretty(parsed);
			}
			else {
				// Unlike jsonPretty, unparseable input throws here instead of yielding "".
				throw Exception("Unable to parse api: \n${api}");
			}
		}

		/**
		 * converts the given openAPI object to a pretty-printed yaml string
		 */
		fun yamlPretty(api: OpenAPI): String {
			return Yaml.pretty().writeValueAsString(api);
		}

		/**
		 * converts the given openAPI contents to a pretty-printed json string
		 */
		fun jsonPretty(api: String): String {
			val parsed = this.readContents(api);
			return if (parsed != null) {
				this.jsonPretty(parsed);
			}
			else {
				"";
			}
		}

		/**
		 * converts the given openAPI object to a pretty-printed json string
		 */
		fun jsonPretty(api: OpenAPI): String {
			return Json.pretty(api);
		}
	}
}
