/*
 * Declares the parsing step that turns a YAML stream into event descriptions.
 */
package com.jalrenia.plugins.eventscheme.parser

import com.jalrenia.plugins.eventscheme.parser.data.YamlEvent
import java.io.InputStreamReader

interface YamlEventParser {
    fun parseEvent(reader: InputStreamReader): List<YamlEvent>
}
