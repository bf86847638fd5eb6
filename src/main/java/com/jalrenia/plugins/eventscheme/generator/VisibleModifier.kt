/*
 * toString gives the visibility keyword written into generated code; DEFAULT gives an empty string
 * instead of a keyword.
 */
package com.jalrenia.plugins.eventscheme.generator

enum class VisibleModifier() {
    DEFAULT {
        override fun toString(): String =
            ""
    },
    PRIVATE {
        override fun toString(): String =
            "private"
    },
    PUBLIC {
        override fun toString(): String =
            "public"
    }
}
