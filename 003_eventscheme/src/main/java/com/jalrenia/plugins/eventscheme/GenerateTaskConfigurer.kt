/*
 * Copies whichever scheme and events extension values are set onto a GenerateEventsTask and places
 * the task in the eventScheme group, as a Gradle Action applied to that task.
 */
package com.jalrenia.plugins.eventscheme

import com.jalrenia.plugins.eventscheme.tasks.GenerateEventsTask
import org.gradle.api.Action

class GenerateTaskConfigurer(private val schemeExt: SchemeConfiguration,
							 private val eventsExt: EventsConfiguration) : Action<GenerateEventsTask> {
	override fun execute(task: GenerateEventsTask) {
		task.group = "eventScheme"
		// Each value is copied only when present, so an unset extension property leaves the task's
		// own value as it was instead of clearing it.
		schemeExt.yamlConfigName.orNull?.let { task.configName.set(it) }
		schemeExt.configFolder.orNull?.let { task.configFolder.set(it) }
		eventsExt.eventFolder.orNull?.let { task.eventsFolder.set(it) }
		eventsExt.useFabric.orNull?.let { task.fabricNeeded.set(it) }
		eventsExt.strictMode.orNull?.let { task.strictMode.set(it) }
	}
}
