/*
 * Declares two generators that each build a String from a target path, a Header and a featureProto
 * flag.
 */
package com.jalrenia.plugins.eventscheme.generator

import com.jalrenia.plugins.eventscheme.parser.data.Header

internal interface HeaderGenerator {
    fun generateHeader(targetPath: String, header: Header, featureProto: Boolean): String

    fun generateHeaderHolder(targetPath: String, header: Header, featureProto: Boolean): String
}
