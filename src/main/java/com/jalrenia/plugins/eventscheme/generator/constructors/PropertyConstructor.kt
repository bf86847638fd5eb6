/*
 * Carries one generated property's override flag, visibility, name, type and initializer text.
 */
package com.jalrenia.plugins.eventscheme.generator.constructors

data class PropertyConstructor(
    val isOverride: Boolean,
    val visibleModifier: VisibleModifier,
    val name: String,
    val type: String,
    val initializer: String
)
