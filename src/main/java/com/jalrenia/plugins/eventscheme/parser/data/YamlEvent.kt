/*
 * Immutable record of one event, compared and copied by value as a data class.
 */
package com.jalrenia.plugins.eventscheme.parser.data

data class YamlEvent(
    val name: String,
    val category: String,
    val description: String,
    val platforms: List<Platform>,
    val properties: List<Property>,
    val tags: List<String>
)
