/*
 * Describes one constructor parameter, with its type held as plain text.
 */
package com.jalrenia.plugins.eventscheme.generator

internal data class ConstructorParams(
    val visibleModifier: VisibleModifier,
    val name: String,
    val type: String
)
