/*
 * Turns a type name and its raw parameter map into typed parameters: precision and scale for
 * decimals, a name for enums, and none otherwise.
 */
package com.jalrenia.plugins.eventscheme.parser.data

sealed class TypeParams {
    companion object {
        fun parse(name: String, params: Map<String, Any>): TypeParams =
            when (name) {
                "decimal" -> params["decimal"].let { decimalMap ->
                    decimalMap as Map<*, *>
                    // Both values must be Int; a missing key or another value type makes the cast
                    // throw.
                    DecimalParams(decimalMap["precision"] as Int, decimalMap["scale"] as Int)
                }

                "enum" -> params["enum"].let { EnumParams(it as String) }

                else -> EmptyParams
            }
    }

    data class DecimalParams(val precision: Int, val scale: Int) : TypeParams()

    data class EnumParams(val name: kotlin.String) : TypeParams()

    object EmptyParams : TypeParams()
}
