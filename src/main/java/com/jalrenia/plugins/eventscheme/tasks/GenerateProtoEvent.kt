/*
 * Runs protoc on build/eventScheme/config.proto to write Java lite classes under the project's
 * src/main/<source dir>/. First, a chmod subprocess marks the protoc file executable, and its
 * output is echoed with timestamps. Protoc then runs through Gradle's exec action, with
 * build/eventScheme as its working directory.
 */
package com.jalrenia.plugins.eventscheme.tasks

import com.jalrenia.plugins.eventscheme.getSourceDir
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Scanner
import javax.inject.Inject
import org.gradle.api.DefaultTask
import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.TaskAction
import org.gradle.process.internal.DefaultExecSpec
import org.gradle.process.internal.ExecActionFactory

abstract class GenerateProtoEvent : DefaultTask() {

    private val protocDir = File(project.buildDir, "eventScheme").apply { mkdirs() }

    @get:Input
    abstract val protocName: Property<String>

    @get:Input
    abstract val outFolder: Property<File>

    @TaskAction
    protected fun generateProtoEvents() {
        val protocDirPath = protocDir.path
        val protocName = protocName.get()

        // chmod failures are printed and not rethrown, so the protoc run below is still attempted.
        executeCommand(arrayOf("chmod", "+x", "$protocDirPath/$protocName"))

        // The output root is the source folder itself; protoc builds the package directories below
        // it from the java_package option in config.proto.
        val sourceDir = getSourceDir(outFolder.get().path)

        val execSpec = objectFactory.newInstance(DefaultExecSpec::class.java).apply {
            // <protoc> --java_out=lite:<output dir> config.proto
            commandLine("$protocDirPath/$protocName")
            args("--java_out=lite:${project.projectDir}/src/main/$sourceDir/")
            args("config.proto")

            workingDir(File(project.buildDir, "eventScheme"))
        }

        val execAction = execActionFactory.newExecAction()
        // copyTo moves command, arguments and working directory into the action; a non-zero exit
        // of protoc makes execute() throw.
        execSpec.copyTo(execAction)
        execAction.execute()
    }

    private fun executeCommand(command: Array<String>) {
        try {
            val process = Runtime.getRuntime().exec(command)

            // Each stream is drained on its own thread, so the child does not stall on a full
            // pipe; stderr lines get the "Error: " prefix.
            logOutput(process.inputStream, "")
            logOutput(process.errorStream, "Error: ")

            process.waitFor()
        } catch (e: IOException) {
            println(e.stackTraceToString())
        } catch (e: InterruptedException) {
            println(e.stackTraceToString())
        }
    }

    @Suppress("BlockingMethodInNonBlockingContext")
    private fun logOutput(inputStream: InputStream, prefix: String) {
        Thread(
            Runnable {
                val scanner = Scanner(inputStream, "UTF-8")

                while (scanner.hasNextLine()) {

                    // This locks the task instance, the same lock log takes, so lines from the two
                    // reader threads are printed whole.
                    synchronized(this) {
                        val line = prefix + scanner.nextLine()
                        log(line)
                    }
                }
                scanner.close()
            },
        ).start()
    }

    /**
     * SimpleDateFormat is not thread-safe; it is only used inside log's lock.
     */
    private val format = SimpleDateFormat("MM/dd/yyyy hh:mm:ss:SSS")

    internal fun log(message: String) = synchronized(this) {
        println("${format.format(Date())}: $message")
    }

    @get:Inject
    protected open val objectFactory: ObjectFactory
        get() = throw UnsupportedOperationException()

    @get:Inject
    protected open val execActionFactory: ExecActionFactory
        get() = throw UnsupportedOperationException()
}
