package com.jalrenia.plugins.eventscheme

import com.jalrenia.plugins.eventscheme.tasks.DownloadProtocTask
import com.jalrenia.plugins.eventscheme.tasks.GenerateProtoEvent

import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.specs.Spec

internal class GenerateTaskConfigurer<T>(
    private val plugin: EventSchemePlugin,
    private val project: Project,
    private val eventsExt: EventsConfiguration
) : Action<GenerateProtoEvent> {
    override fun execute(task: GenerateProtoEvent) {

        task.group = "eventScheme"

        task.onlyIf(
            object : Spec<Task> {
                override fun isSatisfiedBy(element: Task): Boolean {
                    // Runs only when the event folder is unset or cannot be listed (null, e.g. missing
                    // or not a directory), or when any listed entry is missing or is a directory.
                    return eventsExt.eventFolder.orNull?.listFiles()?.any { !it.exists() || it.isDirectory } ?: true
                }
            }
        )

        // The output folder is set only when an event folder is configured; otherwise it is left
        // unset.
        eventsExt.eventFolder.orNull?.let { task.outFolder.set(it) }

        project.tasks
            .findByName("downloadProtoc")
            .let {
                val download = it as DownloadProtocTask

                // The protoc file name comes from the downloadProtoc task, so both tasks agree on
                // one binary.
                task.protocName.set(download.fileName)
            }
    }
}
