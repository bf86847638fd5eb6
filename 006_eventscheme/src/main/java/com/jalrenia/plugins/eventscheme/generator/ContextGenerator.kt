/*
 * Declares the generation of Kotlin source text for one context class, the combining main context
 * class and the context byte parser.
 */
package com.jalrenia.plugins.eventscheme.generator

import com.jalrenia.plugins.eventscheme.parser.data.Context

interface ContextGenerator {
	fun generateContext(targetPath: String, context: Context): String

	fun generateMainContext(targetPath: String, className: String, contexts: List<Context>, contextProtoName: String): String

	fun generateContextParser(targetPath: String, contexts: List<Context>): String
}
