/*
 * Turns a YAML document into Header objects, one per entry under the "header" key, each with its
 * properties and tags. HeaderParser loads the YAML, and PropertyParser converts each header's
 * "properties" section.
 */
package com.jalrenia.plugins.eventscheme.parser

import com.jalrenia.plugins.eventscheme.getMap
import com.jalrenia.plugins.eventscheme.getList
import com.jalrenia.plugins.eventscheme.parser.data.Header
import java.io.InputStreamReader
import org.yaml.snakeyaml.Yaml

class HeaderParser {
    private val propertyParser = PropertyParser()

    fun parseHeaders(reader: InputStreamReader): List<Header> {
        val yaml = Yaml()
        val yamlMap: Map<String, Any>? = yaml.load(reader)
        // An empty document (load returns null) or a null header section both fall through to an
        // empty list; a header whose value is not a mapping throws ClassCastException.
        return yamlMap?.getMap(KEY_HEADERS)?.map { (key, value) ->
            parseHeader(key, value as Map<String, Any>)
        } ?: emptyList()
    }

    fun parseHeader(headerName: String, params: Map<String, Any>): Header {
        val properties = propertyParser.parseProperties(params.getMap(KEY_PROPERTIES))
        return Header(
            name = headerName,
            properties = properties,
            tags = params.getList(KEY_TAGS)
        )
    }

    companion object {
        const val KEY_HEADERS = "header"
        const val KEY_PROPERTIES = "properties"
        const val KEY_TAGS = "tags"
    }
}
