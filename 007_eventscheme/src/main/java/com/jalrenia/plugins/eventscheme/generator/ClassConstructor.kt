/*
 * Holds everything needed to render one generated Kotlin class: package, imports, description,
 * name, constructor parameters, parent type and properties.
 */
package com.jalrenia.plugins.eventscheme.generator

data class ClassConstructor(
    val classPackage: String,
    val imports: List<ImportConstructor>,
    val classDescription: String,
    val className: String,
    val constructorParams: List<ConstructorParams>,
    val classParent: String,
    val properties: List<PropertiesConstructor>
)
