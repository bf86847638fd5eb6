/*
 * Renders Kotlin source text for a data class with a companion fromProto factory, a toProto
 * builder and a toMap function, filled in from snippets the caller has already rendered. Each list
 * element becomes one line of output, and the optional extension text goes inside the class body
 * just before its closing brace.
 */
package com.jalrenia.plugins.eventscheme.templates

import org.gradle.configurationcache.extensions.capitalized

fun templateDataClass(
    packageString: String,
    imports: List<String>,
    className: String,
    fields: List<String>,
    buildDataClass: List<String>,
    protoName: String,
    protoSetters: List<String>,
    mapTransformation: String,
    extension: String = "",
): String = StringBuilder().apply {
    appendLine(packageString)
    appendLine()
    appendLine()
    imports.forEach { appendLine(it) }
    appendLine()
    // The same capitalized name is used here, as the fromProto return type and in the constructor
    // call, so all three agree.
    appendLine("data class ${className.capitalized()}(")
    // Each parameter gets a trailing comma; Kotlin accepts one after the last, so no special case
    // is needed.
    fields.forEach { appendLine("\t$it,") }
    appendLine(") {")
    appendLine()
    appendLine("\tcompanion object {")
    appendLine("\t\tfun fromProto(proto: $protoName): ${className.capitalized()} {")
    appendLine("\t\t\treturn ${className.capitalized()}(")
    buildDataClass.forEach { appendLine("\t\t\t\t$it,") }
    appendLine("\t\t\t)")
    appendLine("\t\t}")
    appendLine("\t}")
    appendLine()
    appendLine("\tfun toProto(): $protoName {")
    appendLine("\t\treturn $protoName.newBuilder().apply {")
    protoSetters.forEach { appendLine("\t\t\t$it") }
    appendLine("\t\t}.build()")
    appendLine("\t}")
    appendLine()
    appendLine("\tfun toMap(): Map<String, Any?> {")
    // mapTransformation follows return, so it must be a single expression.
    appendLine("\t\treturn $mapTransformation")
    appendLine("\t}")
    appendLine()
    // An empty extension adds nothing, not even a blank line.
    if (extension.isNotEmpty()) {
        appendLine(extension)
    }
    appendLine("}")

}.toString()
