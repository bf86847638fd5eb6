/*
 * Defines a fixed set of three operating system families as constants.
 */
package com.jalrenia.plugins.eventscheme.loader

enum class OS {
    OSX, LINUX, WINDOWS
}
