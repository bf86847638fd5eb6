/*
 * Package path and class name for one import in generated code.
 */
package com.jalrenia.plugins.eventscheme.generator

data class ImportConstructor(
    val path: String,
    val className: String
)
