/*
 * Describes one parsed property with its type, type parameters, description and deprecation flag.
 */
package com.jalrenia.plugins.eventscheme.parser.data

data class Property(
    val name: String,
    val type: Type,
    val typeParams: TypeParams,
    val description: String,
    val isDeprecated: Boolean,
)
