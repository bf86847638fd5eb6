package com.jalrenia.plugins.eventscheme

import org.gradle.api.Project
import org.gradle.api.plugins.ExtensionAware
import org.gradle.testfixtures.ProjectBuilder
import java.io.File

/** A project with the plugin applied by id and eventSchemeConfig filled as a build script would. */
fun pluginProject(dir: File, features: List<String> = emptyList(), apiKey: String = "right-key"): Project {
    val project = ProjectBuilder.builder().withProjectDir(dir).build()
    project.pluginManager.apply("com.jalrenia.plugins.eventscheme")
    val config = project.extensions.getByName("eventSchemeConfig") as ExtensionAware
    config.extensions.getByType(AuthConfiguration::class.java).apply {
        projectName.set("demo")
        this.apiKey.set(apiKey)
    }
    config.extensions.getByType(EventsConfiguration::class.java).apply {
        eventFolder.set(File(dir, "src/main/java/com/example/events"))
        contextPrefix.set("app")
        this.features.set(features)
    }
    return project
}

/** Runs the task's actions as Gradle does once its dependencies are done. */
fun Project.runTask(name: String) {
    val task = tasks.getByName(name)
    task.actions.forEach { it.execute(task) }
}
