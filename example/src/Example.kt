package com.jalrenia.plugins.eventscheme.example

import org.gradle.api.Task
import org.gradle.api.internal.TaskInternal
import org.gradle.testfixtures.ProjectBuilder
import java.io.File
import kotlin.system.exitProcess

/**
 * Does Gradle's part and no more: builds the project in args[0] with ProjectBuilder, applies its build.gradle, then
 * runs the named tasks as Gradle would, each dependency first and once, dependencies in name order, and each task after
 * those of the run that it must run after.
 */
fun main(args: Array<String>) {
    val projectDir = File(args[0]).absoluteFile
    val project = ProjectBuilder.builder().withProjectDir(projectDir).build()
    project.apply(mapOf("from" to File(projectDir, "build.gradle")))

    val planned = mutableSetOf<Task>()
    fun plan(task: Task) {
        if (planned.add(task)) task.taskDependencies.getDependencies(task).forEach { plan(it) }
    }
    val done = mutableSetOf<Task>()
    fun run(task: Task) {
        if (!done.add(task)) return
        val before = task.taskDependencies.getDependencies(task) + task.mustRunAfter.getDependencies(task).filter { it in planned }
        before.sortedBy { it.name }.forEach { run(it) }
        if (!(task as TaskInternal).onlyIf.isSatisfiedBy(task)) {
            println("> Task :${task.name} SKIPPED")
            return
        }
        println("> Task :${task.name}")
        task.actions.forEach { it.execute(task) }
    }

    try {
        val requested = args.drop(1).map { project.tasks.getByName(it) }
        requested.forEach { plan(it) }
        requested.forEach { run(it) }
    } catch (e: Exception) {
        System.err.println("FAILED: ${e.cause ?: e}")
        exitProcess(1)
    }
    // Gradle's worker threads would keep the JVM alive.
    exitProcess(0)
}
