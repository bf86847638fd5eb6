/*
 * Contract for rendering parsed enums and lists of target names into generated source text.
 */
package com.jalrenia.plugins.eventscheme.generator

import com.jalrenia.plugins.eventscheme.parser.data.Enum

interface EnumGenerator {
    fun generateEnum(targetPath: String, enum: Enum): String
    fun generateTargets(targetPath: String, targets: List<String>): String
}
