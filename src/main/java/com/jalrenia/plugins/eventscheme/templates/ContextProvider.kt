/*
 * Builds Kotlin source text for a `SenderContextParser` class that implements `ContextParser` for
 * the prefixed `Context` type and takes an application id and version. The caller passes a package
 * declaration line and ready-made function text. The package name is used to find the proto
 * package beside it, and the function text goes inside the class body.
 */
package com.jalrenia.plugins.eventscheme.templates

fun templateContextParser(
    packageString: String,
    prefix: String,
    functions: List<String>,
): String {

    // packageString is a "package ..." declaration; the proto classes live next to the ".context" package
    val packageName = packageString.split(" ")[1]
    // For example "a.b.context" gives "a.b". If ".context" does not occur, `substringBeforeLast`
    // returns the whole name, so the proto imports point under the package itself.
    val parentPackage = packageName.substringBeforeLast(".context")
    // The proto `Context` is imported under the alias `ProtoContext`, so the generated functions
    // refer to it by that name.
    val proto = "$parentPackage.proto.Context as ProtoContext"

    // Each function string is split into lines so that every line gets the tab indent, not only
    // the first.
    return "${StringBuilder().apply {
        appendLine(packageString)
        appendLine()
        appendLine()
        appendLine("import android.os.Build")

        appendLine("import $parentPackage.proto.ContextApplication")
        appendLine("import $parentPackage.proto.ContextDevice")
        appendLine("import $parentPackage.proto.ContextOs")
        appendLine("import com.jalrenia.sender.data.context.ContextParser")
        appendLine("import $proto")
        appendLine()
        appendLine("class SenderContextParser(")
        appendLine("\tprivate val applicationId: String,")
        appendLine("\tprivate val applicationVersion: String,")
        appendLine(") : ContextParser<${prefix}Context> {")
        appendLine()
        functions.flatMap { it.lines() }.forEach { line -> appendLine("\t$line") }
        appendLine("}")
    }}"
}
