/*
 * Named enum with its description; properties holds the variants, not Property values.
 */
package com.jalrenia.plugins.eventscheme.parser.data

data class Enum(
    val name: String,
    val description: String,
    val properties: List<EnumVariant>,
)
