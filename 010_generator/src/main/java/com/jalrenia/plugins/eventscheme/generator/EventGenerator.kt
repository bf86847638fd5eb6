/*
 * Contract for rendering a parsed event into generated source text, together with the header list
 * and a strict-mode flag.
 */
package com.jalrenia.plugins.eventscheme.generator

import com.jalrenia.plugins.eventscheme.parser.data.Event
import com.jalrenia.plugins.eventscheme.parser.data.Header

interface EventGenerator {
    fun generateEvent(
        targetPath: String,
        event: Event,
        headers: List<Header>,
        strictMode: Boolean
    ): String

    companion object {
        const val HEADER_FIELD = "_headers"
    }
}
