/*
 * Gradle task that marks a protoc binary under build/eventScheme as executable by running chmod
 * +x. The action builds the path from the protocName input, then executeCommand starts the
 * process, starts one reader thread per output stream and waits for the process to exit.
 */
package com.jalrenia.plugins.eventscheme.tasks

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Scanner

import org.gradle.api.DefaultTask
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.TaskAction

abstract class MakeProtoExecutableTask : DefaultTask() {

    /**
     * Created when the task object is built, so the directory exists before the action runs.
     */
    private val protocDir: File = File(project.buildDir, "eventScheme").also { it.mkdirs() }

    @get:Input
    abstract val protocName: Property<String>

    @TaskAction
    protected fun makeProtocExecutable() {
        val protocPath = protocDir.path
        val protocName = this.protocName.get()

        // For example, protocName "protoc" gives build/eventScheme/protoc.
        val filePath = "$protocPath/$protocName"
        println("make executable file $filePath")
        executeCommand(arrayOf("chmod", "+x", filePath))
    }

    private fun executeCommand(command: Array<String>) {
        try {
            val process = Runtime.getRuntime().exec(command)

            // waitFor does not wait for these reader threads, so output lines may print after the
            // task ends.
            logOutput(process.inputStream, "")
            logOutput(process.errorStream, "Error: ")

            process.waitFor()
        } catch (e: IOException) {
            // Failures are only printed, so the task still succeeds.
            println(e.stackTraceToString())
        } catch (e: InterruptedException) {
            println(e.stackTraceToString())
        }
    }

    private fun logOutput(inputStream: InputStream, prefix: String) {
        Thread {
            val scanner = Scanner(inputStream, "UTF-8")
            while (scanner.hasNextLine()) {
                // In a Kotlin lambda, this is the task, the same monitor log locks, so lines from
                // the two streams print one at a time.
                synchronized(this) {
                    log(prefix + scanner.nextLine())
                }
            }
            scanner.close()
        }.start()
    }

    private val format: SimpleDateFormat = SimpleDateFormat("MM/dd/yyyy hh:mm:ss:SSS", Locale.getDefault())

    private fun log(message: String) {
        synchronized(this) {
            println("${format.format(Date())}: $message")
        }
    }
}
