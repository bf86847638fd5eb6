/*
 * Holds one class description as an immutable value, grouping imports, constructor parameters,
 * enum variants, properties and functions.
 */
package com.jalrenia.plugins.eventscheme.generator.constructors

import com.jalrenia.plugins.eventscheme.parser.data.EnumVariant

/**
 * As a data class it compares by all ten fields, so edits mean using copy.
 */
data class ClassConstructor(
    val classPath: String,
    val imports: List<ImportConstructor>,
    val classDescription: String,
    val classType: ClassType,
    val className: String,
    val constructorParams: List<ConstructorParams>,
    val classParent: String,
    val enumVariants: List<EnumVariant>,
    val properties: List<PropertyConstructor>,
    val functions: List<FunctionConstructor>
)
