/*
 * Holds lazily set Gradle properties for an API key, project name, config and event folders, and
 * fabric generation and output.
 */
package com.jalrenia.plugins.eventscheme

import java.io.File

import org.gradle.api.provider.Property

interface EventSchemeConfiguration {
    val apiKey: Property<String>
    val projectName: Property<String>
    val configFolder: Property<File>
    val configName: Property<String>
    val eventFolder: Property<File>
    val generateFabric: Property<Boolean>
    val fabricFolder: Property<File>
}
