/*
 * Contract with three methods, each taking a target path and a prefix plus one or more Context
 * values, and returning generated text as a String.
 */
package com.jalrenia.plugins.eventscheme.generator

import com.jalrenia.plugins.eventscheme.parser.data.Context

interface ContextGenerator {

    fun generateContext(targetPath: String, context: Context, prefix: String): String

    fun generateMainContext(
        targetPath: String,
        className: String,
        prefix: String,
        contexts: List<Context>,
        contextProtoName: String,
    ): String

    fun generateContextParser(targetPath: String, prefix: String, contexts: List<Context>): String
}
