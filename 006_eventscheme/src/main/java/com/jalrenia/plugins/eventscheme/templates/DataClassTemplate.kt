/*
 * Builds the Kotlin source text of a data class with a companion fromProto factory and a toProto
 * method that convert to and from the message type protoName. The caller's field, argument and
 * setter strings are placed as given, with only tab indents and separators added.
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
) = buildString {
    appendLine(packageString)
    appendLine()
    appendLine()
    imports.forEach {
        appendLine(it)
    }
    appendLine()
    // Each use capitalizes className, so "user" gives data class User.
    appendLine("data class ${className.capitalized()}(")
    fields.forEach {
        // Every entry, including the last, gets a comma; Kotlin accepts trailing commas.
        appendLine("\t$it,")
    }
    appendLine(") {")
    appendLine()
    appendLine("\tcompanion object {")
    appendLine("\t\tfun fromProto(proto: $protoName): ${className.capitalized()} {")
    appendLine("\t\t\treturn ${className.capitalized()}(")
    buildDataClass.forEach {
        appendLine("\t\t\t\t$it,")
    }
    appendLine("\t\t\t)")
    appendLine("\t\t}")
    appendLine("\t}")
    appendLine()
    appendLine("\tfun toProto(): $protoName {")
    appendLine("\t\treturn $protoName.newBuilder().apply {")
    // Setters run inside apply on the builder, so they are bare statements with no comma.
    protoSetters.forEach {
        appendLine("\t\t\t$it")
    }
    appendLine("\t\t}.build()")
    appendLine("\t}")
    appendLine("}")
}
