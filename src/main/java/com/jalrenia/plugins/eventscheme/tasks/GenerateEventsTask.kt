/*
 * Reads build/eventScheme/config.yaml and writes generated Kotlin sources into the events folder.
 * The schema is parsed four times, once each for events, enums, headers and contexts. The results
 * then go to MainGenerator in a fixed order, with factories written only when featureFactory is
 * set. Any failure in that block is logged at error level and rethrown, so the build fails.
 */
package com.jalrenia.plugins.eventscheme.tasks

import com.jalrenia.plugins.eventscheme.generator.MainGenerator
import com.jalrenia.plugins.eventscheme.parser.YamlEventParser
import com.jalrenia.plugins.eventscheme.parser.YamlEventParserImpl
import java.io.File
import org.gradle.api.DefaultTask
import org.gradle.configurationcache.extensions.capitalized
import org.gradle.api.logging.LogLevel
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.TaskAction

abstract class GenerateEventsTask : DefaultTask() {

    private val yamlParser: YamlEventParser = YamlEventParserImpl()

    @get:Input
    abstract val eventsFolder: Property<File>

    @get:Input
    abstract val featureFactory: Property<Boolean>

    @get:Input
    abstract val featureStrictMode: Property<Boolean>

    @get:Input
    abstract val featureProto: Property<Boolean>

    @get:Input
    abstract val contextPrefix: Property<String>

    init {
        // Without configuration the sources go straight into the build directory.
        eventsFolder.convention(project.buildDir)
        featureFactory.convention(false)
        featureStrictMode.convention(false)
        featureProto.convention(false)
        contextPrefix.convention("")
    }

    @TaskAction
    fun generateEvents() {
        val generator = MainGenerator()

        val configFolder = File(project.buildDir, CONFIG_DIR_NAME).apply { mkdirs() }
        val yamlFile = File(configFolder, CONFIG_FILE_NAME)

        val eventsDir = eventsFolder.get()
        val featureProto = featureProto.get()
        val contextPrefix = contextPrefix.get()

        // Logged at QUIET level so the paths show even when Gradle runs with -q.
        logger.log(LogLevel.QUIET, "yaml file: ${yamlFile.absolutePath}")
        logger.log(LogLevel.QUIET, "dir for events: ${eventsDir.absolutePath}")

        runCatching {
            // The folder is created before the yaml is opened, so it exists even when reading
            // fails.
            if (!eventsDir.exists()) {
                eventsDir.mkdirs()
            }

            // Each parse gets its own reader, because one parse consumes the reader and use then
            // closes it.
            val events = yamlFile.reader().use { yamlParser.parseEvents(it) }
            val enums = yamlFile.reader().use { yamlParser.parseEnums(it) }
            val headers = yamlFile.reader().use { yamlParser.parseHeaders(it) }
            val context = yamlFile.reader().use { yamlParser.parseContext(it) }

            val featureStrictMode = featureStrictMode.get()

            generator.generateEvents(eventsDir = eventsDir, events = events, useProto = featureProto, strictMode = featureStrictMode, headers = headers)
            generator.generateEnums(eventsDir = eventsDir, enums = enums)
            // Targets from all events are merged without duplicates, keeping first-seen order, so
            // web named by two events gives one entry.
            generator.generateTarget(eventsDir = eventsDir, targets = events.flatMap { it.targets }.toSet().toList())
            generator.generateHeaders(eventsDir = eventsDir, headers = headers, featureProto = featureProto)
            // capitalized() upper-cases only the first character, so a prefix "app" becomes "App".
            generator.generateContext(eventDir = eventsDir, prefix = contextPrefix.capitalized(), contexts = context)

            if (featureFactory.get()) {
                generator.generateFactory(eventsDir = eventsDir, events = events, strictMode = featureStrictMode)
            }
        }
            .exceptionOrNull()
            ?.let {
                logger.log(LogLevel.ERROR, "fail", it)
                throw it
            }
    }

    companion object {
        private const val CONFIG_DIR_NAME = "eventScheme"
        private const val CONFIG_FILE_NAME = "config.yaml"
    }
}
