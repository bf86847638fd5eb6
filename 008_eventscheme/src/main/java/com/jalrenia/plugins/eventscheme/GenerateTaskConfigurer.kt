/*
 * Configures a GenerateEventsTask from the scheme and events extensions, placing it in the
 * eventScheme group and copying over each extension value that is set.
 */
package com.jalrenia.plugins.eventscheme

import com.jalrenia.plugins.eventscheme.tasks.GenerateEventsTask

import org.gradle.api.Action

internal class GenerateTaskConfigurer(
    private val schemeExt: SchemeConfiguration,
    private val eventsExt: EventsConfiguration,
) : Action<GenerateEventsTask> {
    override fun execute(task: GenerateEventsTask) {
        task.group = "eventScheme"
        // orNull yields null for an unset value, so let skips the set call and the task property
        // keeps whatever value it already had.
        schemeExt.yamlConfigName.orNull?.let { task.configName.set(it) }
        schemeExt.configFolder.orNull?.let { task.configFolder.set(it) }
        eventsExt.eventFolder.orNull?.let { task.eventsFolder.set(it) }
        eventsExt.useFabric.orNull?.let { task.fabricNeeded.set(it) }
    }
}
