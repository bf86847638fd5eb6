package com.jalrenia.plugins.eventscheme.example

import org.gradle.api.Task
import org.gradle.api.internal.TaskInternal
import org.gradle.testfixtures.ProjectBuilder
import java.io.File
import kotlin.system.exitProcess

/**
 * Does Gradle's part and no more: builds the project in args[0] with ProjectBuilder, applies its build.gradle, then
 * runs the named tasks as Gradle would, each dependency first and once, dependencies in name order.
 */
fun main(args: Array<String>) {
    val projectDir = File(args[0]).absoluteFile
    val project = ProjectBuilder.builder().withProjectDir(projectDir).build()
    project.apply(mapOf("from" to File(projectDir, "build.gradle")))

    val done = mutableSetOf<Task>()
    fun run(task: Task) {
        if (!done.add(task)) return
        task.taskDependencies.getDependencies(task).sortedBy { it.name }.forEach { run(it) }
        if (!(task as TaskInternal).onlyIf.isSatisfiedBy(task)) {
            println("> Task :${task.name} SKIPPED")
            return
        }
        println("> Task :${task.name}")
        task.actions.forEach { it.execute(task) }
    }

    try {
        args.drop(1).forEach { run(project.tasks.getByName(it)) }
    } catch (e: Exception) {
        System.err.println("FAILED: ${e.cause ?: e}")
        exitProcess(1)
    }
    // Gradle's worker threads would keep the JVM alive.
    exitProcess(0)
}
