/*
 * One enum variant: its name, numeric id and description text.
 */
package com.jalrenia.plugins.eventscheme.parser.data

data class EnumVariant(
    val name: String,
    val id: Int,
    val description: String,
)
