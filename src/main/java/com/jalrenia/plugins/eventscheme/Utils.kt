/*
 * Helpers for code generation: typed reads from loosely typed maps such as parsed YAML, name
 * conversion and keyword escaping, line indentation, and choosing between java and kotlin source
 * roots from a path. Each function stands alone and shares no state.
 */
package com.jalrenia.plugins.eventscheme

import java.util.Locale

/**
 * Matched as plain substrings anywhere in a path, not as whole directory names.
 */
private const val JAVA_SOURCE_DIR = "java"
private const val KOTLIN_SOURCE_DIR = "kotlin"

fun Map<String, Any?>.getMap(key: String): Map<String, Any> {
    // A missing or null value gives an empty map, while a value that is not a map makes the cast
    // throw.
    return this[key]?.run { this as Map<String, Any> } ?: mapOf()
}

fun Map<String, Any?>.getString(key: String): String {
    // getOrDefault falls back to "" only when the key is absent, so a key mapped to null or to a
    // non-string makes the cast throw.
    return getOrDefault(key, "") as String
}

fun Map<String, Any?>.getInt(key: String): Int {
    return getOrDefault(key, 0) as Int
}

fun <T> Map<String, Any?>.getList(key: String): List<T> {
    // A missing or non-list value gives an empty list, and element types are not checked.
    return this[key] as? List<T> ?: listOf()
}

fun Map<String, Any?>.getBoolean(key: String, defaultValue: Boolean = false): Boolean {
    return (this[key] as? Boolean) ?: defaultValue
}

fun String.toCamelCase(): String {
    // Splits on underscores and capitalises each part, so "event_name_id" becomes "EventNameId",
    // then "eventNameId" after the first letter is lowered.
    val text = this.split("_").joinToString("") { part ->
        part.replaceFirstChar { it.titlecase(Locale.getDefault()) }
    }
    return text.replaceFirstChar { it.lowercase(Locale.getDefault()) }
}

fun String.shieldName(): String {
    val keywords = listOf(
        "as",
        "break",
        "class",
        "continue",
        "do",
        "else",
        "false",
        "for",
        "fun",
        "if",
        "in",
        "interface",
        "is",
        "null",
        "object",
        "package",
        "return",
        "super",
        "this",
        "throw",
        "true",
        "typealias",
        "typeof",
        "try",
        "val",
        "var",
        "while",
        "when",
        "yield"
    )
    // An exact, case-sensitive match gets a trailing underscore, for example "class" becomes
    // "class_".
    if (keywords.contains(this)) {
        return "${this}_"
    }
    return this
}

fun String.shieldNameProto(): String {
    val protoKeywords = listOf("class")
    if (protoKeywords.contains(this)) {
        return "${this}_"
    }
    return this
}

fun String.tab(): String {
    // Every line is prefixed, empty ones included, and line breaks come back as "\n" whatever they
    // were before.
    val lines = this.lines().map { "\t$it" }
    return lines.joinToString("\n")
}

fun String.tab(repeat: Int): String {
    val tab = "\t".repeat(repeat)
    return this.lines().joinToString("\n") { tab + it }
}

fun getSourceDir(sourcePath: String) = if (sourcePath.contains(JAVA_SOURCE_DIR) &&
    sourcePath.contains(KOTLIN_SOURCE_DIR)
) {
    val javaDirIndex = sourcePath.indexOf(JAVA_SOURCE_DIR)
    val kotlinDirIndex = sourcePath.indexOf(KOTLIN_SOURCE_DIR)
    // When both names occur, the one found first wins: "src/main/kotlin/app/javax" gives "kotlin".
    if (javaDirIndex < kotlinDirIndex)
        JAVA_SOURCE_DIR else KOTLIN_SOURCE_DIR
} else if (sourcePath.contains(KOTLIN_SOURCE_DIR))
    KOTLIN_SOURCE_DIR else JAVA_SOURCE_DIR
