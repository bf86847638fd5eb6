/*
 * Holds a project name and API key as lazily configured Gradle properties.
 */
package com.jalrenia.plugins.eventscheme

import org.gradle.api.provider.Property

interface AuthConfiguration {

    val projectName: Property<String>
    val apiKey: Property<String>
}
