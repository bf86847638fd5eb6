/*
 * Runs generateEvents on a project whose build/eventScheme/config.yaml holds a fixed schema. It
 * then checks which Kotlin files appear under the events folder and parts of their text. The
 * feature names passed to generate turn factories and strict mode on. Without them, deprecated
 * events are kept and no factories are written.
 */
package com.jalrenia.plugins.eventscheme

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class GenerateEventsTaskTest {

    @TempDir
    lateinit var dir: File

    /**
     * Login is the only event with tags, properties and a target. Logout and Purchase are
     * deprecated, PageLoaded is web-only and Opened has no category. Header tags decide which
     * holders an event implements, and the device context mixes plain, map and keyword-named
     * properties.
     */
    private val schema = """
        event:
          Login:
            id: 1
            category: Auth
            description: Signed in
            platforms: [android, ios]
            tags: [user]
            properties:
              method: {type: enum, enum: Method}
              user_id: {type: string}
            extra:
              target: [web]
          Logout:
            id: 2
            category: auth
            platforms: [android]
            is_deprecated: true
          Purchase:
            id: 3
            category: shop
            platforms: [android]
            is_deprecated: true
          PageLoaded:
            id: 4
            category: web
            platforms: [web]
          Opened:
            id: 5
            platforms: [android]
        enum:
          Method:
            values:
              EMAIL: {id: 1}
        header:
          User:
            tags: [user]
            properties:
              user_id: {type: string}
          Device:
            tags: [device]
        context:
          device:
            properties:
              model: {type: string}
              modes: {type: enum, enum: Method, is_map: true}
              counts: {type: integer, is_map: true}
              object: {type: string}
    """.trimIndent()

    /**
     * The tests expect the generated sources here, under the source folder and package that the
     * project sets up.
     */
    private val events get() = File(dir, "src/main/java/com/example/events")

    private fun generate(vararg features: String) {
        // The schema goes where GenerateEventsTask reads it, and every call rewrites it.
        File(dir, "build/eventScheme").mkdirs()
        File(dir, "build/eventScheme/config.yaml").writeText(schema)
        pluginProject(dir, features.toList()).runTask("generateEvents")
    }

    private fun read(path: String) = File(events, path).readText()

    @Test
    fun `strict mode with factories writes the Android events that are not deprecated, and names that agree`() {
        generate("feature_factory", "feature_strict_mod")

        // The walk is sorted as relative paths, so only the set of files matters. Logout and
        // Purchase are missing because they are deprecated, and PageLoaded because it is web-only.
        // Opened sits at the top level because it has no category.
        assertEquals(
            listOf(
                "Opened.kt", "auth/Login.kt", "context/AppContext.kt", "context/AppDevice.kt", "context/SenderContextParser.kt",
                "enums/Method.kt", "factories/AuthEventFactory.kt", "factories/AuthEventFactoryImpl.kt",
                "factories/EventFactory.kt", "factories/PaltaEventFactory.kt", "headers/Device.kt",
                "headers/DeviceHolder.kt", "headers/User.kt", "headers/UserHolder.kt", "target/Target.kt",
            ),
            events.walk().filter { it.isFile }.map { it.relativeTo(events).path }.sorted().toList()
        )
        val login = read("auth/Login.kt")
        assertTrue(login.startsWith("package com.example.events.auth\n"))
        // Only the header that shares a tag, named as HeaderGeneratorImpl names the holder.
        assertTrue(login.contains(") : PaltaEvent, UserHolder {"), login)
        assertTrue(login.contains("import com.example.events.headers.UserHolder"))
        // In strict mode the enum property is nullable but has no null default.
        assertTrue(login.contains("private val method: Method?,\n"))
        // The extra target list becomes Target enum entries, mapped back to their target strings.
        assertTrue(login.contains("Target.WEB,\n\t).map { it.target }"))
        assertTrue(read("headers/UserHolder.kt").contains("interface UserHolder {"))
        assertTrue(read("target/Target.kt").contains("WEB(\"web\"),"))
        // UNDEFINED(0) is present although the schema lists only EMAIL with id 1.
        assertTrue(read("enums/Method.kt").contains("UNDEFINED(0),"))
        // The shop category lost its only event, so the main factory does not name it, nor the
        // missing category of Opened.
        val mainFactory = read("factories/EventFactory.kt")
        assertTrue(mainFactory.contains("val auth: AuthEventFactory"))
        assertFalse(mainFactory.contains("shop"))
        // "val :" would be a factory property with an empty name, coming from Opened's missing
        // category.
        assertFalse(mainFactory.contains("val :"), mainFactory)
        assertTrue(read("factories/PaltaEventFactory.kt").contains("= AuthEventFactoryImpl()"))
    }

    @Test
    fun `contexts take the capitalized prefix and name in file, class, label and parser`() {
        generate()

        val device = read("context/AppDevice.kt")
        assertTrue(device.startsWith("package com.example.events.context\n"), device)
        assertTrue(device.contains("data class AppDevice("))
        assertTrue(device.contains("this@AppDevice.model?.let { setModel(it) }"))
        assertTrue(device.contains("val modes: Map<String, Method>? = null"))
        // For map properties, enum values come in through Method.from and go out by id; integer
        // values come in through toInt and go out through toLong.
        assertTrue(device.contains("?.mapValues { Method.from(it.value) }"))
        assertTrue(device.contains("putAllModes(it.mapValues { it.value.id })"))
        assertTrue(device.contains("?.mapValues { it.value.toInt() }"))
        assertTrue(device.contains("putAllCounts(it.mapValues { it.value.toLong() })"))
        // A keyword property is shielded in the field and in the setter alike.
        assertTrue(device.contains("val object_: String? = null"))
        assertTrue(device.contains("this@AppDevice.object_?.let { setObject(it) }"))
        val main = read("context/AppContext.kt")
        assertTrue(main.contains("data class AppContext("))
        assertTrue(main.contains("val device: AppDevice,"))
        assertTrue(main.contains("this@AppContext.device.toProto()"))
        assertTrue(read("context/SenderContextParser.kt").contains(") : ContextParser<AppContext> {"))
    }

    @Test
    fun `without features deprecated Android events stay, parameters default to null and no factories are written`() {
        generate()

        // Without strict mode a deprecated event is annotated instead of dropped.
        assertTrue(read("auth/Logout.kt").contains("@Deprecated(\"This event is marked as deprecated in eventScheme\")"))
        assertTrue(File(events, "shop/Purchase.kt").exists())
        // PageLoaded is not written even without strict mode.
        assertFalse(File(events, "web").exists())
        assertFalse(File(events, "factories").exists())
        val login = read("auth/Login.kt")
        assertTrue(login.contains("private val userId: String? = null,"))
        // Without feature_proto the serialized form is a StubProtoEvent.
        assertTrue(login.contains("override fun serialized(): ProtoEvent = StubProtoEvent()"))
    }

    @Test
    fun `a missing config yaml fails the task`() {
        // No config.yaml was written, so reading it fails and the task rethrows.
        assertThrows(Exception::class.java) { pluginProject(dir).runTask("generateEvents") }

        // The task creates the events folder before it opens the yaml, so the folder may exist but
        // must stay empty; a missing folder gives null, which counts as false.
        assertFalse(events.listFiles()?.isNotEmpty() ?: false)
    }

    @Test
    fun `cleanEvents deletes the event folder`() {
        generate()
        assertTrue(events.exists())

        // cleanEvents runs from a second project over the same directory, so only the files on
        // disk link the two runs.
        pluginProject(dir).runTask("cleanEvents")

        assertFalse(events.exists())
    }
}
