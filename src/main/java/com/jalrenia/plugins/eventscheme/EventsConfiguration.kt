/*
 * Holds the events block of the plugin extension: the output folder, a context prefix, and feature
 * names that EventSchemePlugin matches exactly against the constants below.
 */
package com.jalrenia.plugins.eventscheme

import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property
import java.io.File

interface EventsConfiguration {

    val eventFolder: Property<File>
    val contextPrefix: Property<String>
    val features: ListProperty<String>

    companion object {
        const val FEATURE_STRICT_MODE = "feature_strict_mod"
        const val FEATURE_FACTORY = "feature_factory"
        const val FEATURE_PROTO = "feature_proto"
    }
}
