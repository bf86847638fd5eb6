/*
 * A parsed event definition, holding its id, category, platforms, properties, tags, targets,
 * deprecation flag and legacy name.
 */
package com.jalrenia.plugins.eventscheme.parser.data

data class Event(
    val id: Int,
    val name: String,
    val category: String,
    val description: String,
    val platforms: List<Platform>,
    val properties: List<Property>,
    val tags: List<String>,
    val isDeprecated: Boolean,
    val targets: List<String>,
    val legacyName: String,
)
