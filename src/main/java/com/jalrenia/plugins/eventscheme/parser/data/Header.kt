/*
 * Header built by HeaderParser from YAML: its name, properties and tags.
 */
package com.jalrenia.plugins.eventscheme.parser.data

data class Header(
    val name: String,
    val properties: List<Property>,
    val tags: List<String>,
)
