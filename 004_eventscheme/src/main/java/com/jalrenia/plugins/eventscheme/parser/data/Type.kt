/*
 * Models the property types an event scheme can declare. Each type's `toString` returns the Kotlin
 * type text put into generated code. Custom types also carry the class name and package needed for
 * an import, plus a suffix that converts the value for JSON. `typeParse` maps a YAML type keyword
 * to one of these types, optionally wrapping it in a list or map.
 */
package com.jalrenia.plugins.eventscheme.parser.data

sealed class Type {

    sealed class Primitive : Type() {
        object Boolean : Primitive() {
            override fun toString(): kotlin.String {
                return "Boolean"
            }
        }

        object Integer : Primitive() {
            override fun toString(): kotlin.String {
                return "Int"
            }
        }

        object Long : Primitive() {
            override fun toString(): kotlin.String {
                return "Long"
            }
        }

        object String : Primitive() {
            override fun toString(): kotlin.String {
                return "String"
            }
        }
    }

    /**
     * `name` and `path` form the import the generator adds, for example `java.time` plus
     * `Instant`.
     */
    sealed class Custom(val name: String, val path: String) : Type() {

        object Timestamp : Custom("Instant", "java.time") {
            override fun toJsonValue(): String {
                return ".toEpochMilli()"
            }
        }

        object Decimal : Custom("BigDecimal", "java.math") {
            override fun toJsonValue(): String {
                return ""
            }
        }

        override fun toString(): String {
            return name
        }

        /**
         * Text appended after a property reference when it is put into JSON. Decimal returns an
         * empty string, so its value is put in as it is.
         */
        abstract fun toJsonValue(): String

    }

    /**
     * `genericType` is the element type. The generator reads it to find imports needed by custom
     * elements.
     */
    sealed class Collection(open val genericType: Type) : Type() {

        data class List(override val genericType: Type) : Collection(genericType) {
            override fun toString(): String {
                return "List<$genericType>"
            }
        }

        data class Map(override val genericType: Type) : Collection(genericType) {
            override fun toString(): String {
                // Map keys are always String. Only the value type varies.
                return "Map<String, " + genericType + ">"
            }
        }
    }

    companion object {

        fun typeParse(
            type: String,
            isList: Boolean = false,
            isMap: Boolean = false
        ): Type {
            // "enum" has no type of its own and becomes Int. Keys are matched exactly, so
            // "Integer" in capitals is unknown.
            val types = mapOf(
                "boolean" to Primitive.Boolean,
                "integer" to Primitive.Integer,
                "long" to Primitive.Long,
                "enum" to Primitive.Integer,
                "string" to Primitive.String,
                "timestamp" to Custom.Timestamp,
                "decimal" to Custom.Decimal,

                )
            // `isMap` is checked first, so passing both flags gives a Map. `typeParse("timestamp",
            // isList = true)` gives a List of Timestamp, printed as `List<Instant>`. An unknown
            // keyword throws even when a flag is set.
            return types[type]?.let {
                when {
                    isMap -> Collection.Map(it)
                    isList -> Collection.List(it)
                    else -> it
                }
            } ?: throw IllegalArgumentException("Unknown primitive type: $type")
        }
    }

}
