/*
 * Models the value types a property can have and turns each one into fragments of generated Kotlin
 * source. typeParse maps a type name to a primitive, enum or custom type and can wrap it in a List
 * or Map. toString gives the type as it is written in code. toPrimitive gives a suffix that
 * converts a value to a primitive form, and is empty when no conversion is needed. Collections
 * build their suffix from their element type's suffix.
 */
package com.jalrenia.plugins.eventscheme.parser.data

sealed class Type {
    sealed class Primitive : Type() {
        object Boolean : Primitive() {
            override fun toString(): kotlin.String = "Boolean"
        }

        object Integer : Primitive() {
            override fun toString(): kotlin.String = "Int"

            /**
             * This suffix is appended to an Int expression to widen it to Long.
             */
            override fun toPrimitive(): kotlin.String = ".toLong()"
        }

        object Long : Primitive() {
            override fun toString() = "Long"
        }

        object String : Primitive() {
            override fun toString() = "String"
        }
    }

    object Enum : Type() {
        override fun toPrimitive(): String {
            return ".id.toLong()"
        }
        fun toJsonValue(): String {
            return ".name"
        }

        private const val json = ".name"
    }

    /**
     * name is the simple class name used as the type text, and path is its package.
     */
    sealed class Custom(open val name: String, open val path: String) : Type() {
        override fun toString() = name

        object Timestamp : Custom("Instant", "java.time") {
            override fun toPrimitive(): String {
                return ".toEpochMilli()"
            }

            override fun toJsonValue(): String {
                return ".toFormat(dateTimeFormatter)"
            }
        }

        object Decimal : Custom("BigDecimal", "java.math") {
            override fun toPrimitive(): String {
                return ".toString()"
            }

            override fun toJsonValue(): String {
                return ".toString()"
            }
        }

        abstract fun toJsonValue(): String
    }

    sealed class Collection(open val genericType: Type) : Type() {
        data class List(override val genericType: Type) : Collection(genericType) {
            override fun toString() = "List<$genericType>"

            override fun toPrimitive(): String {
                // List(Integer) yields ".map { it.toLong() }". List(String) yields "" because
                // String has no conversion, so the list is used unchanged.
                return if (genericType.toPrimitive().isEmpty()) "" else ".map { it${genericType.toPrimitive()} }"
            }
        }

        data class Map(override val genericType: Type) : Collection(genericType) {
            override fun toString() = "Map<String, $genericType>"

            override fun toPrimitive(): String {
                // Map(Enum) yields ".map { it.key to it.value.id.toLong() }.toMap()", which keeps
                // the String keys and converts only the values.
                return if (genericType.toPrimitive().isEmpty()) "" else ".map { it.key to it.value${genericType.toPrimitive()} }.toMap()"
            }
        }
    }

    /**
     * An empty suffix means the value is used unchanged. Boolean, Long and String keep this
     * default.
     */
    open fun toPrimitive(): String {
        return ""
    }

    companion object {
        fun typeParse(
            type: String,
            isList: Boolean = false,
            isMap: Boolean = false,
        ): Type {
            // Keys are matched exactly, so the type name must already be lowercase.
            val types = mapOf(
                "boolean" to Primitive.Boolean,
                "integer" to Primitive.Integer,
                "long" to Primitive.Long,
                "enum" to Enum,
                "string" to Primitive.String,
                "timestamp" to Custom.Timestamp,
                "decimal" to Custom.Decimal
            )

            val primitiveType = types[type] ?: throw IllegalArgumentException("Unknown primitive type: $type")

            // isMap is checked first, so passing both flags yields a Map.
            return when {
                isMap -> Collection.Map(primitiveType)
                isList -> Collection.List(primitiveType)
                else -> primitiveType
            }
        }
    }
}
