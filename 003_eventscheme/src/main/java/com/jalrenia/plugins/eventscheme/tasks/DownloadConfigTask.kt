/*
 * Gradle task that fetches an event configuration archive through YamlLoader, saves it as a zip in
 * the build directory, extracts config.yaml into the eventScheme folder and then deletes the zip.
 * When featureProto is true, it also extracts config.proto and appends a java_package option built
 * from the eventsFolder path. The output folder is created when the task object is built, and the
 * init block supplies defaults for eventsFolder and featureProto.
 */
package com.jalrenia.plugins.eventscheme.tasks

import com.jalrenia.plugins.eventscheme.getSourceDir
import com.jalrenia.plugins.eventscheme.loader.YamlLoader
import java.io.File
import java.util.zip.ZipFile
import org.gradle.api.DefaultTask
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.TaskAction

abstract class DownloadConfigTask : DefaultTask() {

    /**
     * The %s receives the dotted value from getPackage, and the leading newline keeps the option
     * on its own line after the extracted proto text.
     */
    private val protoPackageOptions = "\noption java_package = \"%s\";"

    /**
     * This is declared above the init block so that it is already set when the eventsFolder
     * convention reads it.
     */
    private val configDir = File(project.buildDir, CONFIG_DIR_NAME).apply { mkdirs() }

    @get:Input
    abstract val apiKey: Property<String>

    @get:Input
    abstract val projectName: Property<String>

    @get:Input
    abstract val eventsFolder: Property<File>

    @get:Input
    abstract val featureProto: Property<Boolean>

    @TaskAction
    fun loadConfig() {
        val loader = YamlLoader()
        val key = apiKey.get()
        val projectNameValue = projectName.get()

        project.buildDir.mkdirs()
        val loadFile = File(project.buildDir, CONFIG_ZIP_NAME)

        loader.loadYaml(projectName = projectNameValue, apiKey = key, dest = loadFile)

        // The use block closes the archive before the zip file is deleted at the end.
        ZipFile(loadFile).use { zipFile ->
            unzipFile(
                zipFile,
                CONFIG_YAML_FILE_NAME,
                configDir,
                CONFIG_YAML_FILE_NAME,
            )

            if (featureProto.get()) {
                unzipFile(
                    zipFile,
                    CONFIG_PROTO_FILE_NAME,
                    configDir,
                    CONFIG_PROTO_FILE_NAME,
                )

                File(configDir, CONFIG_PROTO_FILE_NAME).appendText(protoPackageOptions.format(eventsFolder.get().getPackage()))
            }
        }

        loadFile.delete()
    }

    /**
     * If the delimiter is absent, substringAfter returns the whole path. For example, a remainder
     * of com/app/events becomes com.app.events.proto.
     */
    private fun File.getPackage(): String =
        path
            .let { path ->
                path
                    .substringAfter(path.getSourceDir() + "/")
                    .replace("/", ".")
            }
            .plus(".proto")

    /**
     * The entry must exist in the archive, and any existing target file is overwritten.
     */
    private fun unzipFile(zipFile: ZipFile, entryName: String, targetFolder: File, targetName: String) {
        val fileInZip = zipFile.getInputStream(zipFile.getEntry(entryName))

        val targetFile = File(targetFolder, targetName)

        targetFile.writeBytes(fileInZip.use { it.readBytes() })
    }

    companion object {
        private const val CONFIG_DIR_NAME = "eventScheme"
        private const val EVENTS_DIR_NAME = "events"
        private const val CONFIG_YAML_FILE_NAME = "config.yaml"
        private const val CONFIG_PROTO_FILE_NAME = "config.proto"

        private const val CONFIG_ZIP_NAME = "config.zip"
    }

    init {
        description = "Downloads a new event configuration over the network"
        eventsFolder.convention(File(configDir, EVENTS_DIR_NAME))
        featureProto.convention(false)
    }
}
