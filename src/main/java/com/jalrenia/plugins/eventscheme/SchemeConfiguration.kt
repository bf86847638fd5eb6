/*
 * Groups a YAML config name, a config folder and a proto flag as lazily configured Gradle
 * properties.
 */
package com.jalrenia.plugins.eventscheme

import org.gradle.api.provider.Property
import java.io.File

interface SchemeConfiguration {

    val yamlConfigName: Property<String>

    val configFolder: Property<File>

    val useProto: Property<Boolean>
}
