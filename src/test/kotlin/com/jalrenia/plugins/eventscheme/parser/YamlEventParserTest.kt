/*
 * Checks that YamlEventParserImpl turns one YAML schema into events, enums, headers and contexts.
 * Every test feeds the shared schema string, or a small inline document, through a fresh reader
 * and asserts on the parsed data classes. The schema packs in the edge cases: mixed-case and
 * repeated platforms, an enum with no values, and a property marked both as a map and as repeated.
 */
package com.jalrenia.plugins.eventscheme.parser

import com.jalrenia.plugins.eventscheme.parser.data.EnumVariant
import com.jalrenia.plugins.eventscheme.parser.data.Platform
import com.jalrenia.plugins.eventscheme.parser.data.Type
import com.jalrenia.plugins.eventscheme.parser.data.TypeParams
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.InputStreamReader

class YamlEventParserTest {

    private val parser = YamlEventParserImpl()

    /**
     * trimIndent strips the raw string's common indent so YAML nesting starts at column zero, and
     * each call builds a new reader because parsing consumes it.
     */
    private fun reader(yaml: String) = InputStreamReader(yaml.trimIndent().byteInputStream())

    private val schema = """
        event:
          Login:
            id: 7
            category: Auth
            description: Signed in
            platforms: [Android, ios, android, tv]
            tags: [user]
            is_deprecated: true
            properties:
              method: {type: enum, enum: Method, is_repeated: true}
              price: {type: decimal, decimal: {precision: 10, scale: 2}}
              counters: {type: long, is_map: true, is_repeated: true}
            extra:
              target: [web]
              legacy_name: login_v1
        enum:
          Method:
            description: Ways
            values:
              EMAIL: {id: 1, description: Mail}
          Empty:
            values: {}
        header:
          User:
            tags: [user]
            properties:
              user_id: {type: string}
        context:
          device:
            properties:
              model: {type: string}
    """

    @Test
    fun `events keep id, lower-cased category, unique platforms, tags, extra targets and typed properties`() {
        val event = parser.parseEvents(reader(schema)).single()

        assertEquals(7, event.id)
        assertEquals("auth", event.category)
        // The expected list for [Android, ios, android, tv] shows that platform names match
        // case-insensitively, the second android is dropped, the unrecognised tv becomes UNKNOWN,
        // and first-appearance order is kept.
        assertEquals(listOf(Platform.ANDROID, Platform.IOS, Platform.UNKNOWN), event.platforms)
        assertEquals(listOf("user"), event.tags)
        assertEquals(listOf("web"), event.targets)
        assertEquals("login_v1", event.legacyName)
        assertTrue(event.isDeprecated)
        // The destructuring depends on properties staying in YAML order: method, price, counters.
        val (method, price, counters) = event.properties
        assertEquals(Type.Collection.List(Type.Enum), method.type)
        assertEquals(TypeParams.EnumParams("Method"), method.typeParams)
        assertEquals(TypeParams.DecimalParams(10, 2), price.typeParams)
        // is_map wins over is_repeated.
        assertEquals(Type.Collection.Map(Type.Primitive.Long), counters.type)
    }

    @Test
    fun `enums get UNDEFINED appended only when they have values`() {
        // Depends on enums coming back in declaration order, Method before Empty.
        val (method, empty) = parser.parseEnums(reader(schema))

        // UNDEFINED is appended after the declared values, with id 0 and an empty description.
        assertEquals(listOf(EnumVariant("EMAIL", 1, "Mail"), EnumVariant("UNDEFINED", 0, "")), method.properties)
        assertEquals("Ways", method.description)
        assertEquals(emptyList<EnumVariant>(), empty.properties)
    }

    @Test
    fun `headers and contexts carry their tags and properties`() {
        val header = parser.parseHeaders(reader(schema)).single()
        assertEquals("User", header.name)
        assertEquals(listOf("user"), header.tags)
        assertEquals(listOf("user_id"), header.properties.map { it.name })

        val context = parser.parseContext(reader(schema)).single()
        assertEquals("device", context.name)
        assertEquals(Type.Primitive.String, context.properties.single().type)
    }

    @Test
    fun `an empty document gives no events and an unknown type fails`() {
        // An empty document gives an empty list, not an error.
        assertEquals(emptyList<Any>(), parser.parseEvents(reader("")))
        assertThrows(IllegalArgumentException::class.java) {
            // uuid is not a type the parser knows, so parsing must throw IllegalArgumentException.
            parser.parseEvents(reader("event: {A: {properties: {p: {type: uuid}}}}"))
        }
    }
}
