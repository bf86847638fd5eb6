/*
 * Holds one event's fields; equality and copy cover all five values.
 */
package com.jalrenia.plugins.eventscheme.parser.data

data class YamlEvent(
    val name: String,
    val category: String,
    val description: String,
    val platforms: List<Platform>,
    val properties: List<Property>
)
