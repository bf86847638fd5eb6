/*
 * Fetches a protoc binary into build/eventScheme through ProtoLoader, unless a file with the
 * expected name is already there. The name is derived from the version and os properties, so
 * changing either one changes which file is looked for.
 */
package com.jalrenia.plugins.eventscheme.tasks

import com.jalrenia.plugins.eventscheme.loader.OS
import com.jalrenia.plugins.eventscheme.loader.ProtoLoader
import java.io.File
import org.gradle.api.DefaultTask
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.TaskAction

abstract class DownloadProtocTask : DefaultTask() {

    private val defaultVersion = "3.22.2"
    private val defaultOS = OS.OSX

    @get:Input
    abstract val version: Property<String>

    @get:Input
    abstract val os: Property<OS>

    @get:Input
    abstract val fileName: Property<String>

    @TaskAction
    fun loadProtoc() {
        val dir = File(project.buildDir, CONFIG_DIR_NAME).apply { mkdirs() }
        val file = File(dir, fileName.get())

        // An existing file is kept as it is, with no check of its content.
        if (file.exists()) return

        ProtoLoader().loadProto(os = os.get(), target = file)
    }

    companion object {
        const val PROTOC_NAME_TEMPLATE = "protoc_%s_%s"

        private const val CONFIG_DIR_NAME = "eventScheme"
    }

    init {
        version.convention(defaultVersion)
        os.convention(defaultOS)
        // With the defaults, "3.22.2" and OSX give "protoc_3-22-2_OSX"; setting fileName directly
        // replaces this derived name.
        fileName.convention(version.zip(os) { versionValue, osValue -> PROTOC_NAME_TEMPLATE.format(versionValue.replace(".", "-"), osValue) })
    }
}
