/*
 * Registers a Gradle plugin that adds an "eventSchemeConfig" extension with nested "auth" and
 * "events" blocks and six tasks in the "eventScheme" group. Each task's configuration block copies
 * extension values into its own properties when the task is realized. The updateEvents task
 * depends on the other five tasks. The mustRunAfter links order them as downloadProtoc,
 * downloadConfig, cleanEvents and then the two generate tasks. generateProto also reads the protoc
 * file name from the downloadProtoc task, so the download tasks must be registered before the
 * generate tasks.
 */
package com.jalrenia.plugins.eventscheme

import com.jalrenia.plugins.eventscheme.loader.OS
import com.jalrenia.plugins.eventscheme.tasks.DownloadConfigTask
import com.jalrenia.plugins.eventscheme.tasks.DownloadProtocTask
import com.jalrenia.plugins.eventscheme.tasks.GenerateEventsTask
import com.jalrenia.plugins.eventscheme.tasks.GenerateProtoEvent
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.plugins.ExtensionAware
import org.gradle.api.tasks.Delete
import org.gradle.kotlin.dsl.create
import org.gradle.kotlin.dsl.register

class EventSchemePlugin : Plugin<Project> {

    companion object {
        private const val TASK_GROUP_NAME = "eventScheme"
        private const val TASK_NAME_GENERATE_EVENTS = "generateEvents"
        private const val TASK_NAME_GENERATE_PROTO = "generateProto"
        private const val TASK_NAME_DOWNLOAD_CONFIG = "downloadConfig"
        private const val TASK_NAME_DOWNLOAD_PROTOC = "downloadProtoc"
        private const val TASK_NAME_UPDATE_EVENTS = "updateEvents"
        private const val TASK_NAME_CLEAN_EVENTS = "cleanEvents"
    }

    override fun apply(project: Project) {
        // The cast below works because Gradle decorates extension objects it creates as
        // ExtensionAware, which lets the auth and events blocks nest inside this one.
        val baseExtension = project.extensions.create<EventSchemeConfiguration>("eventSchemeConfig")

        val authOptions = (baseExtension as ExtensionAware).extensions.create<AuthConfiguration>("auth")
        val eventsOptions = baseExtension.extensions.create<EventsConfiguration>("events")

        registerDownloadTask(project, authOptions, eventsOptions)
        registerGenerateTask(project, eventsOptions)
        registerSequenceTask(project)

        // The delete target is the folder provider, so it is resolved only when cleanEvents runs.
        // Ordering it after downloadConfig keeps it from wiping files that a download in the same
        // build has just written.
        project.tasks.register<Delete>(TASK_NAME_CLEAN_EVENTS) {
            delete(eventsOptions.eventFolder)
            group = TASK_GROUP_NAME
            mustRunAfter(TASK_NAME_DOWNLOAD_CONFIG)
        }
    }

    private fun registerDownloadTask(project: Project, authOptions: AuthConfiguration, eventsOptions: EventsConfiguration) {
        project.tasks.register<DownloadConfigTask>(TASK_NAME_DOWNLOAD_CONFIG) {
            group = TASK_GROUP_NAME
            mustRunAfter(TASK_NAME_DOWNLOAD_PROTOC)
            // Each orNull?.let copies a value only when the user set one, so an unset option
            // leaves the task property as it was.
            authOptions.apiKey.orNull?.let {
                apiKey.set(it)
            }
            authOptions.projectName.orNull?.let {
                projectName.set(it)
            }
            eventsOptions.eventFolder.orNull?.let {
                eventsFolder.set(it)
            }
            // The flag is turned into a Boolean here, so the task sees the feature list as it was
            // when the task was realized.
            featureProto.set(feature(eventsOptions, EventsConfiguration.FEATURE_PROTO))
        }

        project.tasks.register<DownloadProtocTask>(TASK_NAME_DOWNLOAD_PROTOC) {
            group = TASK_GROUP_NAME
            // onlyIf is evaluated at execution time, so the task is skipped unless "feature_proto"
            // is in the features list.
            onlyIf {
                feature(eventsOptions, EventsConfiguration.FEATURE_PROTO)
            }

            // The protoc version and target OS are fixed here rather than read from the extension.
            version.set("3.22.2")
            os.set(OS.OSX)
        }
    }

    private fun registerGenerateTask(project: Project, eventsOptions: EventsConfiguration) {
        project.tasks.register<GenerateEventsTask>(TASK_NAME_GENERATE_EVENTS) {
            group = TASK_GROUP_NAME
            mustRunAfter(TASK_NAME_CLEAN_EVENTS)
            eventsOptions.eventFolder.orNull?.let {
                eventsFolder.set(it)
            }
            featureFactory.set(feature(eventsOptions, EventsConfiguration.FEATURE_FACTORY))
            featureStrictMode.set(feature(eventsOptions, EventsConfiguration.FEATURE_STRICT_MODE))
            featureProto.set(feature(eventsOptions, EventsConfiguration.FEATURE_PROTO))
            // An unset contextPrefix is passed on as an empty string.
            contextPrefix.set(eventsOptions.contextPrefix.getOrElse(""))
        }
        project.tasks.register<GenerateProtoEvent>(TASK_NAME_GENERATE_PROTO) {
            group = TASK_GROUP_NAME
            mustRunAfter(TASK_NAME_CLEAN_EVENTS)
            onlyIf {
                feature(eventsOptions, EventsConfiguration.FEATURE_PROTO)
            }

            eventsOptions.eventFolder.orNull?.let {
                outFolder.set(it)
            }
            // findByName returns null if downloadProtoc is not registered yet, and the cast would
            // then throw. apply calls registerDownloadTask first to avoid this.
            val downloadProtocTask = project.tasks.findByName(TASK_NAME_DOWNLOAD_PROTOC) as DownloadProtocTask
            protocName.set(downloadProtocTask.fileName)
        }
    }

    private fun registerSequenceTask(project: Project) {
        project.tasks.register(TASK_NAME_UPDATE_EVENTS) {
            group = TASK_GROUP_NAME
            description = "Sequential tasks \"$TASK_NAME_DOWNLOAD_CONFIG\", \"$TASK_NAME_GENERATE_EVENTS\""
            // Every listed task runs before updateEvents. setDependsOn replaces any dependencies
            // added earlier. The mustRunAfter of each task keeps the downloads, then cleanEvents,
            // before the two generate tasks.
            setDependsOn(
                listOf(
                    TASK_NAME_DOWNLOAD_PROTOC,
                    TASK_NAME_DOWNLOAD_CONFIG,
                    TASK_NAME_CLEAN_EVENTS,
                    TASK_NAME_GENERATE_PROTO,
                    TASK_NAME_GENERATE_EVENTS
                )
            )
        }
    }

    /**
     * Matching is an exact, case-sensitive list lookup. For example, features ["feature_proto"]
     * with FEATURE_PROTO gives true, while "Feature_Proto" gives false.
     */
    internal fun feature(eventsConfiguration: EventsConfiguration, value: String): Boolean {
        return eventsConfiguration.features.get().orEmpty().contains(value)
    }
}
