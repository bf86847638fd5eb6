/*
 * Turns a UTF-8 YAML event scheme into Kotlin source files, one per Android event. generate checks
 * the input file and output directory, parses every event through YamlEventParserImpl, keeps only
 * events whose platforms include ANDROID, and hands each one to writeEvent. writeEvent picks a
 * category subfolder and a file named after the event. templates then gathers imports, constructor
 * parameters and three override properties into a ClassConstructor, and buildClass renders that
 * into the file text.
 */
package com.jalrenia.plugins.eventscheme.generator

import com.jalrenia.plugins.eventscheme.parser.YamlEventParser
import com.jalrenia.plugins.eventscheme.parser.YamlEventParserImpl
import com.jalrenia.plugins.eventscheme.parser.data.Platform
import com.jalrenia.plugins.eventscheme.parser.data.Type
import com.jalrenia.plugins.eventscheme.parser.data.YamlEvent

import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader

class YamlGenerator {
    private val yamlParser: YamlEventParser = YamlEventParserImpl()

    /**
     * Throws IllegalArgumentException if input is missing or if outputDir exists but is not a
     * directory; a missing outputDir is created with its parents.
     */
    fun generate(input: File, outputDir: File) {
        checkExist(input)
        if (outputDir.exists()) {
            checkDir(outputDir)
        } else {
            outputDir.mkdirs()
        }
        // use closes the reader after parsing, even when parseEvent throws.
        val events = InputStreamReader(FileInputStream(input), Charsets.UTF_8).use { yamlParser.parseEvent(it) }
        // The event name becomes both the file name and the generated class name.
        events.filter { it.platforms.contains(Platform.ANDROID) }
            .forEach { writeEvent(it.name, outputDir, it) }
    }

    private fun checkExist(input: File) {
        if (!input.exists()) {
            println("file $input not exist")
            throw IllegalArgumentException()
        }
    }

    private fun checkDir(input: File) {
        if (!input.isDirectory) {
            throw IllegalArgumentException()
        }
    }

    private fun writeEvent(name: String, outputDir: File, event: YamlEvent) {
        // An event with category "auth" is written to outputDir/auth/<name>.kt; an empty category
        // writes straight into outputDir.
        val outDirectory = if (event.category.isNotEmpty()) {
            File("$outputDir/${event.category}").apply { mkdirs() }
        } else {
            outputDir
        }
        val fileName = File(outDirectory, "$name.kt")
        // createNewFile returns false without error when the file already exists, and writeText
        // then overwrites it, so reruns replace earlier output.
        fileName.createNewFile()
        // The file's path, such as out/auth/Login.kt, is what templates receives as packageName
        // and passes to buildPackage.
        fileName.writeText(templates(fileName.path, name, event))
    }

    private fun templates(packageName: String, className: String, event: YamlEvent): String {
        // A set, so a custom type used by several properties gives one import; toList keeps
        // insertion order.
        val imports = mutableSetOf(
            ImportConstructor("com.jalrenia.analytics.core", "PaltaEvent"),
            ImportConstructor("com.jalrenia.analytics.core", "ProtoEvent"),
            ImportConstructor("com.jalrenia.analytics.core", "StubProtoEvent"),
            ImportConstructor("org.json", "JSONObject")
        )
        val constructorParams = event.properties.map {
            val type = it.type
            if (type is Type.Custom) {
                imports.add(ImportConstructor(type.path, type.name))
            }
            // A collection adds an import for its element type only when it carries a non-empty
            // path, using type.type.toString() as the class name.
            if (type is Type.Collection && type.path.isNotEmpty()) {
                imports.add(ImportConstructor(type.path, type.type.toString()))
            }
            ConstructorParams(
                VisibleModifier.PRIVATE,
                it.name,
                it.type.toString(),
                it.description
            )
        }
        // For properties a and b this builds JSONObject() followed by the lines \t\t.put("a", …)
        // and \t\t.put("b", …), where each value is toCamelCase of the name; trim drops the final
        // newline.
        val jsonInitializer = StringBuilder().append("JSONObject()").appendLine()
        event.properties.forEach {
            jsonInitializer.append("\t\t.put(\"${it.name}\", ${toCamelCase(it.name)})").appendLine()
        }
        // Every generated class overrides name with the class name as a string literal, params
        // with the JSON expression and serialized with StubProtoEvent().
        val properties: List<PropertiesConstructor> = listOf(
            PropertiesConstructor(true, VisibleModifier.DEFAULT, "name", "String", "\"$className\""),
            PropertiesConstructor(
                true,
                VisibleModifier.DEFAULT,
                "params",
                "JSONObject",
                jsonInitializer.toString().trim()
            ),
            PropertiesConstructor(true, VisibleModifier.DEFAULT, "serialized", "ProtoEvent", "StubProtoEvent()")
        )
        val classConstructor = ClassConstructor(
            buildPackage(packageName, className),
            imports.toList(),
            event.description,
            className,
            constructorParams,
            "PaltaEvent",
            properties
        )
        return buildClass(classConstructor)
    }
}
