/*
 * Helpers that read typed values from loosely typed string-keyed maps, turn snake_case into
 * camelCase, append an underscore to reserved words and indent lines with tabs.
 */
package com.jalrenia.plugins.eventscheme

import java.util.Locale

/**
 * Null or absent values give an empty map; anything else is cast unchecked.
 */
fun Map<String, Any?>.getMap(key: String): Map<String, Any> {
    val map = this[key]
    return if (map != null) {
        map as Map<String, Any>
    } else emptyMap()
}

fun Map<String, Any?>.getString(key: String) = getOrDefault(key, "") as String
fun Map<String, Any?>.getInt(key: String) = getOrDefault(key, 0) as Int
fun <T> Map<String, Any?>.getList(key: String): List<T> = (this[key] as? List<T>) ?: emptyList()
fun Map<String, Any?>.getBoolean(key: String, defaultValue: Boolean = false) = this[key] as? Boolean ?: defaultValue

/**
 * Each part's first letter is uppercased, then the result's first letter is lowercased: "event_id"
 * gives "EventId", then "eventId".
 */
fun String.toCamelCase() = this.split("_")
    .joinToString("") { snake -> snake.mapIndexed { index, c -> if (index == 0) c.uppercaseChar() else c }.joinToString("") }
    .decapitalize(Locale.getDefault())

private val keywords = listOf(
    "as", "break", "class", "continue", "do", "else", "false",
    "for", "fun", "if", "in", "interface", "is", "null", "object", "package",
    "return", "super", "this", "throw", "true", "try", "typealias", "typeof",
    "val", "var", "when", "while", "yield",
)

/**
 * Matching is exact and case-sensitive: "class" becomes "class_", while "Class" stays unchanged.
 */
fun String.shieldName() = if (keywords.contains(this)) "${this}_" else this

private val protoKeywords = listOf(
    "class",
)

fun String.shieldNameProto() = if (protoKeywords.contains(this)) "${this}_" else this

/**
 * Добавить отступ всем элементам в массиве.
 * Пустые линии не трогает.
 */
fun String.tab(): String {
    return this.lines().joinToString(separator = "\n") { line ->
        if (line.isBlank()) {
            line
        } else {
            "\t$line"
        }
    }
}

fun String.tab(repeat: Int): String {
    // Unlike tab(), blank lines get the margin too; with repeat 2, "a" becomes two tabs followed
    // by "a".
    val margin = "\t".repeat(repeat)
    return this.lines().joinToString(separator = "\n") { line -> "$margin$line" }
}
