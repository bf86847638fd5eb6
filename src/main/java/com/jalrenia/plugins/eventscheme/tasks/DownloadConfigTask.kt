/*
 * Gradle task that fetches the event configuration archive through YamlLoader into the build
 * directory and extracts config.yaml into build/eventScheme. When featureProto is set, it also
 * extracts config.proto and appends a java_package option derived from eventsFolder. It then
 * deletes the archive.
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

abstract class DownloadConfigTask: DefaultTask() {

    @get:Input
    abstract val apiKey: Property<String>

    @get:Input
    abstract val projectName: Property<String>

    @get:Input
    abstract val eventsFolder: Property<File>

    @get:Input
    abstract val featureProto: Property<Boolean>

    private val protoPackageOptions = "\noption java_package = \"%s\";"

    private val configDir: File

    /**
     * Runs when the task is created, so the output directory exists before the action runs and
     * before any default for eventsFolder is needed.
     */
    init {
        description = "Downloads a new event configuration over the network"
        this.configDir = File(project.buildDir, CONFIG_DIR_NAME).apply { mkdirs() }
        // Only a default, giving build/eventScheme/events unless the build script sets the
        // property.
        eventsFolder.convention(File(configDir, EVENTS_DIR_NAME))
        featureProto.convention(false)
    }

    @TaskAction
    fun loadConfig() {
        val yamlLoader = YamlLoader()
        val apiKey = apiKey.get()
        val projectName = projectName.get()
        project.buildDir.mkdirs()
        val outZip = File(project.buildDir, CONFIG_ZIP_NAME)
        yamlLoader.loadYaml(projectName, apiKey, outZip)

        // The archive is closed before it is deleted, also when extracting an entry throws.
        ZipFile(outZip).use { zip ->
            zip.unzipFile(CONFIG_YAML_FILE_NAME, configDir, CONFIG_YAML_FILE_NAME)
            // The option must be appended after extraction, because unzipFile overwrites the
            // target file.
            if (featureProto.get()) {
                zip.unzipFile(CONFIG_PROTO_FILE_NAME, configDir, CONFIG_PROTO_FILE_NAME)
                val protoFile = File(configDir, CONFIG_PROTO_FILE_NAME)
                val packageName = eventsFolder.get().getPackage();
                protoFile.appendText(protoPackageOptions.format(packageName))
            }
        }
        outZip.delete()
    }

    private fun File.getPackage(): String {
        // For example "app/src/main/kotlin/com/acme/events" selects "kotlin", takes what follows
        // "kotlin/" and gives "com.acme.events.proto".
        val sourceFolder = getSourceDir(path)
        val packageName = path.substringAfter("${sourceFolder}/").replace("/", ".")
        return "$packageName.proto"
    }

    private fun ZipFile.unzipFile(fileName: String, outDir: File, targetFileName: String) {
        val entry = getEntry(fileName)
        // Reads the whole entry into memory and closes its stream before writing.
        val content = getInputStream(entry).use { it.readBytes() }
        val targetFile = File(outDir, targetFileName)
        // Replaces any existing file of that name.
        targetFile.writeBytes(content)
    }


    companion object {
        private const val CONFIG_DIR_NAME = "eventScheme"
        private const val EVENTS_DIR_NAME = "events"
        private const val CONFIG_YAML_FILE_NAME = "config.yaml"
        private const val CONFIG_PROTO_FILE_NAME = "config.proto"
        private const val CONFIG_ZIP_NAME = "config.zip"
    }
}
