/*
 * Renders source text for a Kotlin data class with conversions to and from a protobuf message
 * type. Callers supply the import lines, fields, constructor arguments and builder setter
 * statements already formatted. The template adds commas and tab indentation, capitalizes the
 * class name wherever it is used, and wraps the setters in `protoName.newBuilder().apply { ...
 * }.build()`.
 */
package com.jalrenia.plugins.eventscheme.templates

import org.gradle.configurationcache.extensions.capitalized

/**
 * A comma is added after each entry in `fields` and `buildDataClass`, so the entries must not
 * carry their own. `protoSetters` are written as given, one statement per line.
 */
fun templateDataClass(
    packageString: String,
    imports: List<String>,
    className: String,
    fields: List<String>,
    buildDataClass: List<String>,
    protoName: String,
    protoSetters: List<String>,
): String {
    // `capitalized()` uppercases only the first character, so "userEvent" becomes "UserEvent".
    return "${StringBuilder().apply {
        appendLine(packageString)
        appendLine()
        appendLine()
        for (import in imports) appendLine(import)
        appendLine()
        appendLine("data class ${className.capitalized()}(")
        for (field in fields) appendLine("\t${field},")
        appendLine(") {")
        appendLine()
        appendLine("\tcompanion object {")
        appendLine("\t\tfun fromProto(proto: $protoName): ${className.capitalized()} {")
        appendLine("\t\t\treturn ${className.capitalized()}(")
        for (setter in buildDataClass) appendLine("\t\t\t\t${setter},")
        appendLine("\t\t\t)")
        appendLine("\t\t}")
        appendLine("\t}")
        appendLine()
        appendLine("\tfun toProto(): $protoName {")
        appendLine("\t\treturn $protoName.newBuilder().apply {")
        for (setter in protoSetters) appendLine("\t\t\t$setter")
        appendLine("\t\t}.build()")
        appendLine("\t}")
        appendLine("}")
    }}"
}
