/*
 * Contract for turning one Event plus a shared list of Header values into String text under strict
 * and proto flags; it also holds the constant "_headers".
 */
package com.jalrenia.plugins.eventscheme.generator

import com.jalrenia.plugins.eventscheme.parser.data.Event
import com.jalrenia.plugins.eventscheme.parser.data.Header

interface EventGenerator {

    fun generateEvent(
        targetPath: String,
        event: Event,
        headers: List<Header>,
        strictMode: Boolean,
        useProto: Boolean
    ): String

    companion object {
        const val HEADER_FIELD = "_headers"
    }
}
