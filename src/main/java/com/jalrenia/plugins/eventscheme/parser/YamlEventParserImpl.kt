/*
 * Serves as the single YamlEventParser entry point and passes each request to a dedicated parser
 * for events, enums, headers or contexts. It holds one instance of each parser, reused across
 * calls, and each method reads the reader it is given.
 */
package com.jalrenia.plugins.eventscheme.parser

import com.jalrenia.plugins.eventscheme.parser.data.Context
import com.jalrenia.plugins.eventscheme.parser.data.Event
import com.jalrenia.plugins.eventscheme.parser.data.Header
import com.jalrenia.plugins.eventscheme.parser.data.Enum
import java.io.InputStreamReader

class YamlEventParserImpl : YamlEventParser {
    private val eventParser = EventParser()
    private val enumParser = EnumParser()
    private val headerParser = HeaderParser()
    private val contextParser = ContextParser()

    override fun parseEvents(reader: InputStreamReader): List<Event> = eventParser.parseEvents(reader)

    override fun parseEnums(reader: InputStreamReader): List<Enum> = enumParser.parseEnums(reader)

    /**
     * HeaderParser loads the whole stream in one go, so that reader is used up after this call.
     */
    override fun parseHeaders(reader: InputStreamReader): List<Header> = headerParser.parseHeaders(reader)

    override fun parseContext(reader: InputStreamReader): List<Context> = contextParser.parseContexts(reader)
}
