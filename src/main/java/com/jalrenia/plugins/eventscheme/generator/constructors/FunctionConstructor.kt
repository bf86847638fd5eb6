package com.jalrenia.plugins.eventscheme.generator.constructors

/**
 * Data class to represent a function.
 *
 */
data class FunctionConstructor constructor(
   val isOverride: Boolean,
   val name: String,
   val returnType: String,
   val params: List<ConstructorParams>,
   val body: String,
   val description: String,
   val isDeprecated: Boolean
)
