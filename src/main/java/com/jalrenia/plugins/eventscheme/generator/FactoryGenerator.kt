/*
 * Declares four generators that each return a String for a target path, split into per-category
 * and main variants.
 */
package com.jalrenia.plugins.eventscheme.generator

import com.jalrenia.plugins.eventscheme.parser.data.Event

internal interface FactoryGenerator {
    fun generateFactoryImplementation(
        targetPath: String,
        category: String,
        events: List<Pair<String, Event>>,
        strictMode: Boolean
    ): String

    fun generateFactoryInterface(
        targetPath: String,
        category: String,
        events: List<Pair<String, Event>>,
        strictMode: Boolean
    ): String

    /**
     * The main variants receive only category names, with no events and no strict-mode flag.
     */
    fun generateMainFactoryInterface(
        targetPath: String,
        categories: List<String>
    ): String

    fun generateMainFactoryImplementation(
        targetPath: String,
        categories: List<String>
    ): String
}
