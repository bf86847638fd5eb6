/*
 * Contract for rendering one parsed Enum into a String for a target path.
 */
package com.jalrenia.plugins.eventscheme.generator

import com.jalrenia.plugins.eventscheme.parser.data.Enum

interface EnumGenerator {
	fun generateEnum(targetPath: String, enum: Enum): String
}
