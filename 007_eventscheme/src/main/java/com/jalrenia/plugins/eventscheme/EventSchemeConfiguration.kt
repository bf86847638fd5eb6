/*
 * Declares Gradle Property slots for an API key, a project name, a config folder and config name,
 * and an event folder.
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
}
