/*
 * Reads a YAML stream into a list of Context objects, one for each entry under the context key.
 * parseContexts loads the document and walks those entries, and parseContext hands each entry's
 * properties map to the shared PropertyParser.
 */
package com.jalrenia.plugins.eventscheme.parser

import com.jalrenia.plugins.eventscheme.getMap
import com.jalrenia.plugins.eventscheme.parser.data.Context
import org.yaml.snakeyaml.LoaderOptions
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.constructor.SafeConstructor
import java.io.InputStreamReader

internal class ContextParser {

    private val propertyParser = PropertyParser()

    fun parseContexts(reader: InputStreamReader): List<Context> {
        // SafeConstructor limits the result to plain maps, lists and scalars. An empty document
        // loads as null and yields an empty list.
        val yaml = Yaml(SafeConstructor(LoaderOptions())).load<Map<String, Any>?>(reader)
        // Each context value is cast to a map. A value that is not a map throws here. The result
        // follows the loaded map's iteration order.
        return yaml?.let { map ->
            map.getMap(KEY_CONTEXT).map { (key, value) ->
                parseContext(key, value as Map<String, Any>)
            }
        } ?: emptyList()
    }

    private fun parseContext(name: String, params: Map<String, Any>): Context {
        // The YAML key becomes the context name. Only the properties entry of params is read, so
        // other keys are ignored.
        return params.getMap(KEY_PROPERTIES).let { properties ->
            Context(name, propertyParser.parseProperties(properties))
        }
    }

    private companion object {
        const val KEY_CONTEXT = "context"
        const val KEY_PROPERTIES = "properties"
    }
}
