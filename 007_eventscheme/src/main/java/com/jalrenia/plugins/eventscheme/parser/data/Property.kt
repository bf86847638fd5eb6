/*
 * Holds one event property's name, resolved type and description text.
 */
package com.jalrenia.plugins.eventscheme.parser.data

data class Property(
    val name: String,
    val type: Type,
    val description: String,
)
