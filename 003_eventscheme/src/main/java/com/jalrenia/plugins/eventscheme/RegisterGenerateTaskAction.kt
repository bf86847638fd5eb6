/*
 * Sets up a GenerateEventsTask by putting it in the "eventScheme" group and copying each value set
 * on the scheme and events extensions into the matching task property.
 */
package com.jalrenia.plugins.eventscheme

import com.jalrenia.plugins.eventscheme.tasks.GenerateEventsTask
import org.gradle.api.Action

internal class RegisterGenerateTaskAction(
    private val schemeExt: SchemeConfiguration,
    private val eventsExt: EventsConfiguration,
) : Action<GenerateEventsTask> {

    override fun execute(task: GenerateEventsTask) {
        task.group = "eventScheme"
        // Each copy runs only when the extension value is present, so an unset value leaves the
        // task property as it was.
        schemeExt.yamlConfigName.orNull?.let { task.configName.set(it) }
        schemeExt.configFolder.orNull?.let { task.configFolder.set(it) }
        eventsExt.eventFolder.orNull?.let { task.eventsFolder.set(it) }
        eventsExt.useFabric.orNull?.let { task.fabricNeeded.set(it) }
        eventsExt.strictMode.orNull?.let { task.strictMode.set(it) }
        schemeExt.useProto.orNull?.let { task.protoNeeded.set(it) }
    }
}
