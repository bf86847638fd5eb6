/*
 * Immutable description of one generated class, compared by value as a Kotlin data class.
 */
package com.jalrenia.plugins.eventscheme.generator

internal data class ClassConstructor(
    val classPackage: String,
    val imports: List<ImportConstructor>,
    val className: String,
    val constructorParams: List<ConstructorParams>,
    val classParent: String,
    val properties: List<PropertiesConstructor>
)
