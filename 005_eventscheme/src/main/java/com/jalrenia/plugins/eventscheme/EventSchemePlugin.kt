/*
 * Gradle plugin that registers three tasks sharing the `eventSchemeConfig` extension.
 * `downloadConfig` fetches a zip into the build directory, copies its `config.yaml` entry to
 * configFolder/configName and deletes the zip. `generateEvents` reads that same file and hands it,
 * with eventFolder, to the generator. `updateEvents` depends on both, and `mustRunAfter` puts the
 * download ahead of generation.
 */
package com.jalrenia.plugins.eventscheme

import com.jalrenia.plugins.eventscheme.generator.YamlGenerator
import com.jalrenia.plugins.eventscheme.loader.YamlLoader
import java.io.File
import java.io.InputStream
import java.util.zip.ZipFile
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.logging.LogLevel

class EventSchemePlugin : Plugin<Project> {
    companion object {
        private const val TASK_NAME_GENERATE_EVENTS = "generateEvents"
        private const val TASK_NAME_DOWNLOAD_CONFIG = "downloadConfig"
        private const val TASK_NAME_UPDATE_EVENTS = "updateEvents"
    }

    override fun apply(project: Project) {
        val logger = project.logger
        // The extension is created when the plugin is applied, but its values are read only inside
        // `doLast`, so settings made later in the build script are still used.
        val extension = project.extensions.create("eventSchemeConfig", EventSchemeConfiguration::class.java)
        project.tasks.register(TASK_NAME_GENERATE_EVENTS) {
            // Generation reads the YAML that downloadConfig writes, so it runs after a download.
            mustRunAfter(TASK_NAME_DOWNLOAD_CONFIG)
            doLast {
                val generator = YamlGenerator()
                val yamlFile = File(extension.configFolder.get(), extension.configName.get())
                // `orNull` lets the folder be logged even when unset; the `!!` below then throws
                // inside `runCatching`, so the error path handles it.
                val dir = extension.eventFolder.orNull
                logger.log(LogLevel.QUIET, "yaml file: ${yamlFile.absolutePath}")
                logger.log(LogLevel.QUIET, "dir for events: ${dir?.absolutePath}")

                // Any exception, including a missing eventFolder, is logged at ERROR and then fails
                // the task.
                runCatching {
                    generator.generate(yamlFile, dir!!)
                }.onFailure {
                    logger.log(LogLevel.ERROR, "fail", it)
                    throw it
                }
            }
        }

        project.tasks.register(TASK_NAME_DOWNLOAD_CONFIG) {
            description = "Download config from network"
            doLast {
                val loader = YamlLoader()
                val apiKey = extension.apiKey.get()
                val projectName = extension.projectName.get()

                // Creates only the build directory itself; the call's result is ignored, and an
                // existing directory is left as is.
                project.buildDir.mkdir()
                val loadZip = File(
                    project.buildDir,
                    "config.zip"
                )
                loader.loadYaml(projectName, apiKey, loadZip)
                ZipFile(loadZip).use { zipFile ->
                    val inputStream: InputStream = zipFile.getInputStream(zipFile.getEntry("config.yaml"))
                    // Writes to the same configFolder/configName path that `generateEvents` reads;
                    // the folder is not created here, and an existing file is overwritten.
                    val file = File(extension.configFolder.get(), extension.configName.get())
                    val bytes = inputStream.readAllBytes()
                    file.writeBytes(bytes)
                }
                // Reached only if extraction succeeded; an exception earlier leaves config.zip in
                // the build directory.
                loadZip.delete()
            }
        }

        project.tasks.register(TASK_NAME_UPDATE_EVENTS) {
            // `setDependsOn` replaces any dependencies declared before, leaving exactly these two;
            // their order comes from `mustRunAfter` on `generateEvents`.
            setDependsOn(listOf(TASK_NAME_DOWNLOAD_CONFIG, TASK_NAME_GENERATE_EVENTS))
        }
    }
}
