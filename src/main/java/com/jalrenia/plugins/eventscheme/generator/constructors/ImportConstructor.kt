package com.jalrenia.plugins.eventscheme.generator.constructors

/**
 * Holds the paths where to fetch the implementations from.
 *
 * @param packagePath is the path to get the implementation from.
 * @param className is the name of the class/object to access in that path.
 */
data class ImportConstructor constructor(
   val packagePath: String,
   val className: String
)
