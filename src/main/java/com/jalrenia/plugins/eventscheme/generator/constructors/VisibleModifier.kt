/*
 * Visibility modifiers that render as keyword text with a trailing space; DEFAULT renders no text.
 */
package com.jalrenia.plugins.eventscheme.generator.constructors

enum class VisibleModifier {
    DEFAULT {
        override fun toString() = ""
    },

    PRIVATE {
        override fun toString() = "private "
    },

    PUBLIC {
        override fun toString() = "public "
    }
}
