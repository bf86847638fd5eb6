/*
 * One property of a generated class: override flag, visibility, name, type and initializer text.
 */
package com.jalrenia.plugins.eventscheme.generator

data class PropertiesConstructor(
    val isOverride: Boolean,
    val visibleModifier: VisibleModifier,
    val name: String,
    val type: String,
    val initializer: String
)
