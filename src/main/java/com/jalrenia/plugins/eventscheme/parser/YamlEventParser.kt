/*
 * Declares four parsing methods, each taking an InputStreamReader and returning a list of one
 * definition type, with headers and context alongside events and enums.
 */
package com.jalrenia.plugins.eventscheme.parser

import com.jalrenia.plugins.eventscheme.parser.data.Enum
import com.jalrenia.plugins.eventscheme.parser.data.Event
import com.jalrenia.plugins.eventscheme.parser.data.Header
import com.jalrenia.plugins.eventscheme.parser.data.Context
import java.io.InputStreamReader

/**
 * Turns YAML scheme input into event and enum definitions.
 */
interface YamlEventParser {
    /**
     * The interface fixes no order between these calls and shares no state among them.
     */
    fun parseEvents(reader: InputStreamReader): List<Event>
    fun parseEnums(reader: InputStreamReader): List<Enum>
    fun parseHeaders(reader: InputStreamReader): List<Header>
    fun parseContext(reader: InputStreamReader): List<Context>
}
