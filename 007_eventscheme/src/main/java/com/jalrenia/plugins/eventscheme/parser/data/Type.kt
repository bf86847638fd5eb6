/*
 * Describes a property's type. Primitive objects cover the four built-in names, with timestamp
 * mapped to Long. Custom covers every other name, and Collection wraps another type for repeated
 * properties. Each toString gives a Kotlin-style type name. The path field is empty except when
 * decimal maps to BigDecimal in java.math.
 */
package com.jalrenia.plugins.eventscheme.parser.data

sealed class Type {
    sealed class Primitive : Type() {
        companion object {
            fun parse(primitiveType: String): Primitive =
                when (primitiveType) {
                    "string" -> String
                    "integer" -> Integer
                    "boolean" -> Boolean
                    "timestamp" -> Long
                    else -> throw IllegalArgumentException("Unknown primitive type: $primitiveType")
                }

            /**
             * The parser checks lowercased names against this list before calling parse, so it
             * must match the when branches above.
             */
            val typeList = listOf("boolean", "integer", "string", "timestamp")
        }

        object String : Primitive() {
            override fun toString() = "String"
        }

        object Integer : Primitive() {
            override fun toString() = "Int"
        }

        object Boolean : Primitive() {
            override fun toString() = "Boolean"
        }

        object Long : Primitive() {
            override fun toString() = "Long"
        }
    }

    data class Custom(
        val name: String,
        val path: String,
    ) : Type() {
        override fun toString() = name

        companion object {
            fun parse(name: String): Custom =
                when (name) {
                    "decimal" -> {
                        Custom(
                            name = "BigDecimal",
                            path = "java.math",
                        )
                    }
                    else -> {
                        Custom(
                            name = name,
                            path = "",
                        )
                    }
                }
        }
    }

    data class Collection(val type: Type) : Type() {
        /**
         * For example, a repeated decimal gives Collection(Custom("BigDecimal", "java.math")),
         * which prints List<BigDecimal> and has path java.math.
         */
        val path = if (type is Custom) type.path else ""

        override fun toString() = "List<$type>"
    }
}
