/*
 * Gradle task that reads an event configuration YAML file, parses it into events and hands them to
 * YamlGenerator, which writes output into the events folder and, when the fabric flag is set, uses
 * the fabric folder as well. The init block gives every input property a default, and the task
 * action reads those properties once, logs the paths, then parses and generates inside a single
 * runCatching block.
 */
package com.jalrenia.plugins.eventscheme.tasks

import com.jalrenia.plugins.eventscheme.generator.YamlGenerator
import com.jalrenia.plugins.eventscheme.parser.YamlEventParser
import com.jalrenia.plugins.eventscheme.parser.YamlEventParserImpl
import java.io.File
import java.io.FileInputStream
import org.gradle.api.DefaultTask
import org.gradle.api.logging.LogLevel
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.TaskAction

abstract class GenerateEventsTask : DefaultTask() {
    private val yamlParser: YamlEventParser = YamlEventParserImpl()

    companion object {
        private const val CONFIG_DIR_NAME = "eventScheme"
        private const val CONFIG_FILE_NAME = "config.yaml"
    }

    init {
        // Both output folders default to the project build directory unless the build script sets
        // them.
        eventsFolder.convention(project.buildDir)
        fabricFolder.convention(project.buildDir)
        configName.convention(CONFIG_FILE_NAME)
        val configFolder = File(project.buildDir, CONFIG_DIR_NAME)
        // This folder is created as soon as the task is constructed, before any task action runs.
        configFolder.mkdirs()
        this.configFolder.convention(configFolder)
        fabricNeeded.convention(false)
    }

    @get:Input
    abstract val eventsFolder: Property<File>

    @get:Input
    abstract val fabricNeeded: Property<Boolean>

    @get:Input
    abstract val fabricFolder: Property<File>

    @get:Input
    abstract val configName: Property<String>

    @get:Input
    abstract val configFolder: Property<File>


    @TaskAction
    fun generateEvents() {
        val generator = YamlGenerator()
        // With the defaults, this resolves to build/eventScheme/config.yaml.
        val yamlFile = File(configFolder.get(), configName.get())
        val eventsFolder = eventsFolder.get()
        val fabricFolder = fabricFolder.get()
        val isFabricNeeded = fabricNeeded.get()
        // QUIET level makes these path lines appear even when Gradle runs without --info.
        logger.log(LogLevel.QUIET, "yaml file: ${yamlFile.absolutePath}")
        logger.log(LogLevel.QUIET, "dir for events: ${eventsFolder.absolutePath}")
        val result = runCatching {
            if (!eventsFolder.exists()) eventsFolder.mkdirs()
            // A missing or unreadable config file throws here; it is logged below and fails the
            // task.
            val events = FileInputStream(yamlFile).reader().use { yamlParser.parseEvents(it) }
            generator.generate(events, eventsFolder, isFabricNeeded, fabricFolder)
        }
        // Failures are logged, then fail the build
        result.onFailure { ex ->
            logger.log(LogLevel.ERROR, "fail", ex)
            throw ex
        }
    }
}
