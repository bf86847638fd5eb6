/*
 * Wraps a string in double quotes; as a (String) -> CharSequence object it fits transforms like
 * joinToString.
 */
package com.jalrenia.plugins.eventscheme.generator

object QuotedStringFunction :(String) -> CharSequence {
    override fun invoke(it: String): CharSequence {
        // Inner quotes and backslashes pass through unescaped: a"b becomes "a"b".
        return "\"$it\""
    }
}
