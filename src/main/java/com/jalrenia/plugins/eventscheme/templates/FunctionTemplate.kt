/*
 * Renders one Kotlin function declaration, ending in a newline, from a modifier, name, typed
 * parameters, return type and optional body.
 */
package com.jalrenia.plugins.eventscheme.templates

class FunctionTemplate {

    fun multiLine(
        visibleModifier: String = "private",
        functionName: String,
        params: List<Pair<String, String>> = emptyList(),
        returnType: String = "Unit",
        functionBody: String
    ) = buildString {
        // The comma is added only when there are two or more parameters, and then every line gets
        // one, the last included.
        val ending = if (params.size > 1) "," else ""
        val paramsString = params.joinToString(separator = "\n") { "${it.first}: ${it.second}$ending" }
        // An empty body yields a declaration with no braces.
        val body = if (functionBody.isNotEmpty()) {
            "{\n${functionBody}\n}"
        } else {
            ""
        }
        appendLine("$visibleModifier fun $functionName($paramsString): $returnType $body")
    }

}
