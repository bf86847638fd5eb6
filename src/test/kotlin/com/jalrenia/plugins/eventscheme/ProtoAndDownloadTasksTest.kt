/*
 * Runs downloadConfig against a local schema server, and also checks downloadProtoc,
 * generateProto, a MakeProtoExecutableTask and updateEvents. Each test starts a server over a
 * schemas/demo folder that holds config.yaml and config.proto. It points the eventscheme.schemaUrl
 * system property at that server's port, and both the server and the property are undone after the
 * test.
 */
package com.jalrenia.plugins.eventscheme

import com.jalrenia.plugins.eventscheme.stubs.SchemaServer
import com.jalrenia.plugins.eventscheme.tasks.MakeProtoExecutableTask
import org.gradle.api.internal.TaskInternal
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.nio.file.Files

class ProtoAndDownloadTasksTest {

    @TempDir
    lateinit var dir: File

    private lateinit var server: SchemaServer

    private val schemeDir get() = File(dir, "build/eventScheme")

    @BeforeEach
    fun startServer() {
        val schema = File(dir, "schemas/demo").apply { mkdirs() }
        File(schema, "config.yaml").writeText("event: {}\n")
        File(schema, "config.proto").writeText("syntax = \"proto3\";\n")
        server = SchemaServer(File(dir, "schemas"), "right-key").start()
        // The property is global to the JVM, so stopServer clears it before the next test.
        System.setProperty("eventscheme.schemaUrl", "http://127.0.0.1:${server.port}/%s/v1/schema")
    }

    @AfterEach
    fun stopServer() {
        System.clearProperty("eventscheme.schemaUrl")
        server.stop()
    }

    @Test
    fun `downloadConfig writes config yaml, and with feature_proto config proto in the event folder's package`() {
        pluginProject(dir).runTask("downloadConfig")
        assertEquals("event: {}\n", File(schemeDir, "config.yaml").readText())
        // Without feature_proto only config.yaml is extracted.
        assertFalse(File(schemeDir, "config.proto").exists())

        // The second run rewrites config.yaml and adds config.proto. After the downloaded text it
        // appends a java_package option derived from the events folder path.
        pluginProject(dir, listOf("feature_proto")).runTask("downloadConfig")
        assertEquals(
            "syntax = \"proto3\";\n\noption java_package = \"com.example.events.proto\";",
            File(schemeDir, "config.proto").readText()
        )
        // The downloaded archive was closed: no file descriptor of this JVM is left on it.
        val openFiles = File("/proc/self/fd").listFiles()!!.mapNotNull { runCatching { Files.readSymbolicLink(it.toPath()).toString() }.getOrNull() }
        assertEquals(emptyList<String>(), openFiles.filter { "config.zip" in it })
    }

    @Test
    fun `downloadConfig fails with a wrong api key`() {
        val project = pluginProject(dir, apiKey = "wrong-key")

        val error = assertThrows(Exception::class.java) { project.runTask("downloadConfig") }
        // The 401 message may sit on any cause in the chain, because Gradle wraps task failures.
        assertTrue(generateSequence<Throwable>(error) { it.cause }.any { "answered 401" in it.message.orEmpty() }, error.toString())
        // Nothing is extracted when the download fails.
        assertFalse(File(schemeDir, "config.yaml").exists())
    }

    @Test
    fun `downloadProtoc keeps a protoc that is already there`() {
        // This is the name the default version and OS give, so downloadProtoc finds the file and
        // returns before any download.
        val protoc = File(schemeDir, "protoc_3-22-2_OSX").apply { parentFile.mkdirs(); writeText("kept") }

        pluginProject(dir, listOf("feature_proto")).runTask("downloadProtoc")

        assertEquals("kept", protoc.readText())
    }

    @Test
    fun `the proto tasks run only with feature_proto`() {
        fun runs(features: List<String>, name: String): Boolean {
            // A separate directory per feature set keeps the two projects apart. onlyIf is
            // evaluated directly, without running the task.
            val task = pluginProject(File(dir, features.size.toString()), features).tasks.getByName(name) as TaskInternal
            return task.onlyIf.isSatisfiedBy(task)
        }
        assertFalse(runs(emptyList(), "downloadProtoc"))
        assertFalse(runs(emptyList(), "generateProto"))
        assertTrue(runs(listOf("feature_proto"), "downloadProtoc"))
        assertTrue(runs(listOf("feature_proto"), "generateProto"))
    }

    @Test
    fun `generateProto makes protoc executable and runs it on config proto into the source folder`() {
        // A stand-in protoc that records its arguments in its working directory.
        File(schemeDir, "protoc_3-22-2_OSX").apply { parentFile.mkdirs(); writeText("#!/bin/sh\necho \"$@\" > args.txt\n") }

        pluginProject(dir, listOf("feature_proto")).runTask("generateProto")

        // The output root follows the project's java source folder, and config.proto is passed as
        // a relative path.
        assertEquals("--java_out=lite:${dir.path}/src/main/java/ config.proto", File(schemeDir, "args.txt").readText().trim())
    }

    @Test
    fun `a registered MakeProtoExecutableTask makes the named protoc executable`() {
        val project = pluginProject(dir)
        val protoc = File(schemeDir, "protoc").apply { parentFile.mkdirs(); writeText("") }
        // Registered by hand, since it is not among the tasks the plugin adds.
        project.tasks.register("makeProtoExecutable", MakeProtoExecutableTask::class.java) { protocName.set("protoc") }

        project.runTask("makeProtoExecutable")

        assertTrue(protoc.canExecute())
    }

    @Test
    fun `updateEvents depends on the five tasks, the downloads before cleanEvents before the generate tasks`() {
        val project = pluginProject(dir)
        val task = project.tasks.getByName("updateEvents")

        // Sorted names check membership only; the order is checked below through mustRunAfter.
        assertEquals(
            listOf("cleanEvents", "downloadConfig", "downloadProtoc", "generateEvents", "generateProto"),
            task.taskDependencies.getDependencies(task).map { it.name }.sorted()
        )
        // Each pair reads later to earlier: downloadConfig after downloadProtoc, cleanEvents after
        // downloadConfig, and both generate tasks after cleanEvents.
        mapOf(
            "downloadConfig" to "downloadProtoc", "cleanEvents" to "downloadConfig",
            "generateProto" to "cleanEvents", "generateEvents" to "cleanEvents"
        ).forEach { (later, earlier) ->
            val laterTask = project.tasks.getByName(later)
            assertEquals(listOf(earlier), laterTask.mustRunAfter.getDependencies(laterTask).map { it.name })
        }
    }
}
