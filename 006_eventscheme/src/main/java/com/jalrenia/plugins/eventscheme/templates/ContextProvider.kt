/*
 * Builds the Kotlin source text of a SenderContextParser class implementing
 * ContextParser<Context>. It writes the package line, a fixed block of imports derived from that
 * package, and then every supplied function inside the class body.
 */
package com.jalrenia.plugins.eventscheme.templates

fun templateContextParser(
    packageString: String,
    functions: List<String>,
) = buildString {
    // packageString is a "package <name>" declaration; the root package is the name without its ".context" suffix
    val rootPackage = packageString.split(" ")[1].substringBeforeLast(".context")
    // For "package a.events.context", rootPackage is "a.events", this import is
    // "a.events.proto.Context as ProtoContext", and BuildConfig comes from "a".
    val contextPackage = "$rootPackage.proto.Context as ProtoContext"
    appendLine(packageString)
    appendLine()
    appendLine()
    appendLine("import android.os.Build")
    appendLine("import ${rootPackage.substringBeforeLast(".events")}.BuildConfig")
    appendLine("import $rootPackage.proto.ContextApplication")
    appendLine("import $rootPackage.proto.ContextDevice")
    appendLine("import $rootPackage.proto.ContextOs")
    appendLine("import com.jalrenia.sender.data.context.ContextParser")
    appendLine("import $contextPackage")
    appendLine()
    appendLine("class SenderContextParser : ContextParser<Context> {")
    appendLine()
    // Each function is split into lines so that every line, not only the first, gets the one-tab
    // indent.
    functions
        .map { it.lines() }
        .forEach { function ->
            function.forEach { line ->
                appendLine("\t$line")
            }
        }
    appendLine("}")
}
