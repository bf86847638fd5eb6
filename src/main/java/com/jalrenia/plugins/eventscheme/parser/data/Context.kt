/*
 * Context as read from YAML: its name and its parsed properties.
 */
package com.jalrenia.plugins.eventscheme.parser.data

data class Context(
    val name: String,
    val properties: List<Property>,
)
