/*
 * Applies the plugin to a fresh project and checks what it sets up. This is the eventSchemeConfig
 * extension, with nested auth and events configurations, and the six tasks of the eventScheme
 * group.
 */
package com.jalrenia.plugins.eventscheme

import org.gradle.api.plugins.ExtensionAware
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class EventSchemePluginTest {

    @TempDir
    lateinit var projectDir: File

    @Test
    fun `applying the plugin by id adds eventSchemeConfig and the tasks of group eventScheme`() {
        val project = pluginProject(projectDir)

        val config = project.extensions.getByName("eventSchemeConfig") as ExtensionAware
        assertNotNull(config.extensions.findByType(AuthConfiguration::class.java))
        assertNotNull(config.extensions.findByType(EventsConfiguration::class.java))
        // Names are sorted so the check does not depend on the order in which the tasks were
        // registered.
        val tasks = project.tasks.filter { it.group == "eventScheme" }.map { it.name }.sorted()
        assertEquals(
            listOf("cleanEvents", "downloadConfig", "downloadProtoc", "generateEvents", "generateProto", "updateEvents"),
            tasks
        )
    }
}
