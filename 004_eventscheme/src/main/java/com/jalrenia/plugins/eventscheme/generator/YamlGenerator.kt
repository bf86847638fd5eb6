/*
 * Turns a YAML event description file into one generated Kotlin source file per Android event.
 * `generate` checks the input and output locations, parses the events once and passes each Android
 * event to `writeEvent`. `writeEvent` picks a directory and writes the text built by `templates`
 * into it. `templates` turns the event's properties into imports, constructor parameters and a
 * JSON initializer, and packs them into a `ClassConstructor`. `buildClass` then lays that out as
 * source text, mostly through the shared `templateClass`.
 */
package com.jalrenia.plugins.eventscheme.generator

import com.jalrenia.plugins.eventscheme.generator.constructors.ClassConstructor
import com.jalrenia.plugins.eventscheme.generator.constructors.ConstructorParams
import com.jalrenia.plugins.eventscheme.generator.constructors.ImportConstructor
import com.jalrenia.plugins.eventscheme.generator.constructors.PropertyConstructor
import com.jalrenia.plugins.eventscheme.generator.constructors.VisibleModifier
import com.jalrenia.plugins.eventscheme.parser.YamlEventParser
import com.jalrenia.plugins.eventscheme.parser.YamlEventParserImpl
import com.jalrenia.plugins.eventscheme.parser.data.Platform
import com.jalrenia.plugins.eventscheme.parser.data.Type
import com.jalrenia.plugins.eventscheme.parser.data.YamlEvent
import java.io.File

class YamlGenerator {

    /**
     * Parser used once per `generate` call to read the whole input.
     */
    private val yamlParser: YamlEventParser = YamlEventParserImpl()
    /**
     * Supplies the package, import, class comment and constructor text. Every generated file goes
     * through this one instance.
     */
    private val templateClass: TemplateClass = PaltaTemplateClass()

    fun generate(input: File, outputDir: File) {
        // A missing input file stops the run before any output directory is created.
        checkExist(input)
        if (outputDir.exists()) {
            checkDir(outputDir)
        } else {
            // A missing output directory is created together with any missing parents. An existing
            // path that is not a directory is rejected instead.
            outputDir.mkdirs()
        }
        // `use` closes the reader once parsing returns, so every event is in memory before any
        // file is written.
        val parsedEvents = input.inputStream().reader().use { yamlParser.parseEvents(it) }
        parsedEvents.forEach { event ->
            if (event.platforms.contains(Platform.ANDROID)) {
                writeEvent(event.name, outputDir, event)
            }
        }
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
        // A non-empty category becomes a subdirectory of the output directory, so "auth" with
        // event "Login" gives `<out>/auth/Login.kt`.
        val dir = if (event.category.isNotEmpty()) {
            File("$outputDir/${event.category}").also { it.mkdirs() }
        } else {
            outputDir
        }
        // `createNewFile` does nothing if the file is already there. `writeText` then replaces its
        // whole content, so a rerun overwrites earlier output.
        val file = File(dir, "$name.kt").also { it.createNewFile() }
        file.writeText(
            templates(file.path, name, event, templateClass)
        )
    }

    private fun templates(
        packageName: String,
        className: String,
        event: YamlEvent,
        templateClass: TemplateClass
    ): String {
        // Fixed imports every generated event needs. The mapping below adds the import paths of
        // custom property types.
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
            // Only one level of nesting is looked at. A list of timestamps adds the
            // `java.time.Instant` import, while a plain list of primitives adds nothing.
            if (type is Type.Collection && type.genericType is Type.Custom) {
                imports.add(
                    ImportConstructor(
                        (type.genericType as Type.Custom).path,
                        (type.genericType as Type.Custom).name
                    )
                )
            }
            // The raw YAML name is kept next to its camel-case form. The type's `toString`
            // supplies the Kotlin type text, such as `List<Instant>`.
            ConstructorParams(
                VisibleModifier.PRIVATE,
                it.name,
                it.name.toCamelCase(),
                type.toString(),
                it.description
            )
        }
        val jsonInitializer = StringBuilder("JSONObject()\n")
        event.properties.forEach {
            // Custom types append a conversion to the value. A property `created_at` of type
            // timestamp yields `.put("created_at", createdAt.toEpochMilli())`. Primitives and
            // collections add no suffix.
            val jsonValue = (it.type as? Type.Custom)?.toJsonValue() ?: ""
            jsonInitializer.append("\t\t.put(\"${it.name}\", ${it.name.toCamelCase()}$jsonValue)\n")
        }
        // Three overriding properties: the event name as a string literal equal to the class name,
        // the JSON params, and a fixed stub proto event.
        val properties = listOf(
            PropertyConstructor(
                true,
                VisibleModifier.DEFAULT,
                "name",
                "String",
                "\"$className\""
            ),
            PropertyConstructor(
                true,
                VisibleModifier.DEFAULT,
                "params",
                "JSONObject",
                jsonInitializer.toString().trim()
            ),
            PropertyConstructor(
                true,
                VisibleModifier.DEFAULT,
                "serialized",
                "ProtoEvent",
                "StubProtoEvent()"
            )
        )
        val classConstructor = ClassConstructor(
            classPackage = templateClass.buildPackage(packageName, className),
            imports = imports.toList(),
            classDescription = event.description,
            className = className,
            constructorParams = constructorParams,
            classParent = "PaltaEvent",
            constructorProperties = properties
        )
        return buildClass(classConstructor, templateClass)
    }

    private fun buildClass(
        constructor: ClassConstructor,
        templateClass: TemplateClass
    ): String {
        // The output order is package, blank lines, imports, class description, constructor, the
        // override properties, and last the closing brace.
        val classString = StringBuilder().apply {
            append(constructor.classPackage)
            append("\n\n\n")
            constructor.imports.forEach { it ->
                appendLine(templateClass.buildImport(it.path, it.className))
            }
            append("\n")
            append(
                templateClass.buildClassDescription(
                    constructor.classDescription,
                    constructor.constructorParams
                ).trimEnd()
            )
            appendLine()
            append(
                templateClass.buildConstructor(
                    constructor.className,
                    constructor.constructorParams,
                    constructor.classParent
                )
            )
            appendLine()
            for (it in constructor.constructorProperties) {
                // An empty string for non-overrides leaves only the visibility text before `val`.
                val isOverride = if (it.isOverride) "override" else ""
                append("\t${isOverride}${it.visibleModifier} val ${it.name}: ${it.type} = ${it.initializer}")
                appendLine()
                append("\n")
            }
            appendLine("}")
        }
        return classString.toString()
    }

    /**
     * Splits on underscores, capitalizes each piece, then lowercases the first letter: "user_id"
     * becomes "UserId" and then "userId".
     */
    private fun String.toCamelCase() =
        this.split("_").joinToString("") { it.capitalize() }.decapitalize()
}
