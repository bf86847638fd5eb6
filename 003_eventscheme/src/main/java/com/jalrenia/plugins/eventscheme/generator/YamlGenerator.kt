/*
 * Reads a YAML event configuration and writes Kotlin sources from it: one class per Android event
 * and, when asked, a fabric interface and implementation per category, plus a main fabric that
 * ties them together. generate parses the events, groups them by category, describes each output
 * as a ClassConstructor, and has the TemplateClass render that description into text, which it
 * writes to disk. A category's Impl is built only after that category's event files are written,
 * because it imports the event packages collected while writing them. The main fabric is written
 * last, from the properties gathered across all categories.
 */
package com.jalrenia.plugins.eventscheme.generator

import com.jalrenia.plugins.eventscheme.generator.constructors.ClassConstructor
import com.jalrenia.plugins.eventscheme.generator.constructors.ClassType
import com.jalrenia.plugins.eventscheme.generator.constructors.ConstructorParams
import com.jalrenia.plugins.eventscheme.generator.constructors.FunctionConstructor
import com.jalrenia.plugins.eventscheme.generator.constructors.ImportConstructor
import com.jalrenia.plugins.eventscheme.generator.constructors.PropertyConstructor
import com.jalrenia.plugins.eventscheme.generator.constructors.VisibleModifier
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
     * Every generated file is rendered through this one instance, which also supplies the package
     * line used for imports and the KDoc text of fabric functions.
     */
    private val templateClass: TemplateClass = PaltaTemplateClass()

    /**
     * With generateFabric false, only event classes are written and fabricDir is never touched.
     */
    fun generate(configFile: File, eventsDir: File, generateFabric: Boolean, fabricDir: File) {
        val inputStream = InputStreamReader(FileInputStream(configFile), Charsets.UTF_8)

        // use closes the reader after parsing, also when parseEvents throws, so all events are in
        // memory before any file is written.
        val events = inputStream.use { yamlParser.parseEvents(it) }
        val fabricProperties = mutableListOf<PropertyConstructor>()
        // groupBy keeps the order in which categories and events first appear, so fabric functions
        // and main-fabric properties follow the configuration order. Events with an empty category
        // form one group of their own.
        events.groupBy { it.category }.forEach { (category, categoryEvents) ->
            val eventPackages = mutableListOf<ImportConstructor>()
            categoryEvents.forEach { event ->
                if (Platform.ANDROID in event.platforms) {
                    // eventFile creates the category directory and an empty file before rendering,
                    // and writeText then replaces the file's content.
                    val eventFile = eventFile(eventsDir, event.category, event.name)
                    val eventConstructor = eventConstructor(
                        classPath = eventFile.path,
                        className = event.name,
                        event = event
                    )
                    val eventClass = templateClass.buildClass(eventConstructor)
                    eventFile.writeText(eventClass)
                    // The package line is reduced to the text after "package " so it can be used
                    // as a bare import path. The list starts empty for each category, so each
                    // category's Impl imports only its own Android events.
                    eventPackages += ImportConstructor(
                        path = templateClass.buildPackage(
                            classPath = eventConstructor.classPath,
                            className = eventConstructor.className
                        ).substringAfter("package "),
                        className = event.name
                    )
                }
            }

            // Events without a category get no fabric: it would take the main fabric's name.
            if (generateFabric && category.isNotEmpty()) {
                // Category "onboarding" produces "OnboardingEventFabric" and
                // "OnboardingEventFabricImpl". Only Android events have a class to construct.
                val androidEvents = categoryEvents.filter { Platform.ANDROID in it.platforms }
                val fabricInterfaceName = category.capitalize() + "EventFabric"
                val fabricImplName = fabricInterfaceName + "Impl"
                val fabricInterfaceFile = fabricFile(fabricDir, fabricInterfaceName)
                val fabricImplFile = fabricFile(fabricDir, fabricImplName)

                val fabricInterfaceConstructor = fabricConstructor(
                    classPath = fabricInterfaceFile.path,
                    className = fabricInterfaceName,
                    events = androidEvents
                )
                // The Impl starts from the same description as the interface and is then turned
                // into a class that implements it and constructs each event.
                val fabricImplConstructor = fabricConstructor(
                    classPath = fabricImplFile.path,
                    className = fabricImplName,
                    events = androidEvents,
                ).mapInterfaceFabricToProvider(
                    classPaths = eventPackages,
                    interfaceName = fabricInterfaceName
                )
                val fabricInterfaceText = templateClass.buildClass(fabricInterfaceConstructor)
                val fabricImpl = templateClass.buildClass(fabricImplConstructor)

                fabricInterfaceFile.writeText(fabricInterfaceText)
                fabricImplFile.writeText(fabricImpl)
                // Each category fabric becomes a main-fabric property named by the raw category
                // string and typed as its interface. Its value stays empty here and is filled in
                // for the object in generateMainFabric.
                fabricProperties += PropertyConstructor(
                    override = false,
                    visibleModifier = VisibleModifier.DEFAULT,
                    name = category,
                    type = fabricInterfaceName,
                    value = ""
                )
            }
        }

        // The main fabric is written even when no category produced a fabric, and then has no
        // properties.
        if (generateFabric) {
            generateMainFabric(fabricDir, fabricProperties)
        }
    }

    private fun generateMainFabric(
        outputDir: File,
        properties: MutableList<PropertyConstructor>
    ) {
        val mainFabricName = "EventFabric"
        val mainFabricFile = fabricFile(outputDir, mainFabricName)
        val mainFabricImplFile = fabricFile(outputDir, "Palta" + mainFabricName)
        val mainFabricConstructor = mainFabricConstructor(
            classPath = mainFabricFile.path,
            className = mainFabricName,
            properties = properties
        )
        // copy keeps the interface's empty imports and description. Each property becomes an
        // override holding a new Impl, e.g. type OnboardingEventFabric gives the value
        // OnboardingEventFabricImpl().
        val mainFabricImplConstructor = mainFabricConstructor.copy(
            classPath = mainFabricImplFile.path,
            type = ClassType.OBJECT,
            className = "Palta" + mainFabricName,
            superClass = mainFabricName,
            properties = mainFabricConstructor.properties.map { it.copy(override = true, value = it.type + "Impl()") },
        )
        mainFabricFile.writeText(templateClass.buildClass(mainFabricConstructor))
        mainFabricImplFile.writeText(templateClass.buildClass(mainFabricImplConstructor))
    }

    private fun ClassConstructor.mapInterfaceFabricToProvider(
        classPaths: List<ImportConstructor>,
        interfaceName: String,
    ): ClassConstructor {
        // The interface imports and the event-class imports are merged and de-duplicated by
        // ImportConstructor's equals, keeping the first occurrence of each.
        val mappedImports = (imports + classPaths)
            .toSet()
            .toList()
        // Each function body calls the event constructor with named arguments: params userId and
        // screen give "UserLogin(\n\t\tuserId = userId,\n\t\tscreen = screen\n\t)". With no params
        // the joined text is only "\n\t\t\n\t", which is blank and trimmed away, giving
        // "UserLogin()". Capitalizing undoes the decapitalize in fabricConstructor only when the
        // event name started with an uppercase letter.
        val mappedFunctions = functions.map { function ->
            val params = function.params.map { it.formattedName }
                .joinToString(
                    separator = ",\n\t\t",
                    prefix = "\n\t\t",
                    postfix = "\n\t",
                    transform = { "$it = $it" }
                )
                .let { if (it.isBlank()) it.trim() else it }
            function.copy(
                override = true,
                body = function.name.capitalize()
                        + "("
                        + params
                        + ")"
            )
        }
        // Description, properties and constructor params carry over unchanged from the interface
        // description.
        return copy(
            imports = mappedImports,
            type = ClassType.CLASS,
            superClass = interfaceName,
            functions = mappedFunctions,
        )
    }

    // Helper methods to create files and constructors
    private fun eventFile(
        parentDir: File,
        eventCategory: String,
        eventName: String
    ): File {
        // An uncategorised event goes directly into parentDir. Any other event goes into a
        // subdirectory named by its category, which mkdirs creates together with any missing
        // parents.
        var categoryDirectory = parentDir
        if (eventCategory.isNotEmpty()) {
            categoryDirectory = File(parentDir, eventCategory)
            categoryDirectory.mkdirs()
        }
        val eventFile = File(categoryDirectory, "$eventName.kt")
        // createNewFile returns false for an existing file; that result is ignored, and the caller
        // overwrites the file.
        eventFile.createNewFile()
        return eventFile
    }

    private fun fabricFile(parentDir: File, className: String): File {
        // All fabric files, the per-category ones and the main ones, share the "fabrics"
        // subdirectory of parentDir.
        val targetDir = File(parentDir, "fabrics").also { it.mkdirs() }
        val implFile = File(targetDir, "$className.kt")
        implFile.createNewFile()
        return implFile
    }

    private fun eventConstructor(
        classPath: String,
        className: String,
        event: YamlEvent
    ): ClassConstructor {
        // A set, so a Custom type used by several properties is imported once. The four base
        // imports are always added, whether or not the class uses them.
        val imports = mutableSetOf(
            ImportConstructor(path = "com.jalrenia.analytics.core", className = "PaltaEvent"),
            ImportConstructor(path = "com.jalrenia.analytics.core", className = "ProtoEvent"),
            ImportConstructor(path = "com.jalrenia.analytics.core", className = "StubProtoEvent"),
            ImportConstructor(path = "org.json", className = "JSONObject")
        )
        // A Custom type is imported when used directly or as a Collection's element type. The
        // camel-cased property name passed as paramType is the same identifier the params body
        // refers to.
        val constructorParams = event.properties.map {
            val type = it.type
            if (type is Type.Custom)
                imports += ImportConstructor(path = type.path, className = type.name)
            if (type is Type.Collection && type.genericType is Type.Custom) {
                val genericType = type.genericType as Type.Custom
                imports += ImportConstructor(path = genericType.path, className = genericType.name)
            }
            ConstructorParams(
                propsModify = VisibleModifier.PRIVATE,
                paramName = it.name,
                paramType = it.name.toCamelCase(),
                type = it.type,
                documentation = it.description
            )
        }
        // Properties user_id and plan, with plan of a Custom type, give "JSONObject()", then
        // ".put(\"user_id\", userId)", then ".put(\"plan\", plan" followed by the text of
        // toJsonValue() and ")". The JSON key keeps the YAML name, and trim drops the final
        // newline.
        val paramsBody = StringBuilder().appendLine("JSONObject()")
        event.properties.forEach {
            val type = it.type
            val toSerialized = if (type is Type.Custom) type.toJsonValue() else ""
            paramsBody.appendLine("\t\t.put(\"" + it.name + "\", " + it.name.toCamelCase() + toSerialized + ")")
        }
        val nameProp = PropertyConstructor(
            override = true,
            visibleModifier = VisibleModifier.DEFAULT,
            name = "name",
            type = "String",
            value = "\"$className\""
        )
        val paramsProp = PropertyConstructor(
            override = true,
            visibleModifier = VisibleModifier.DEFAULT,
            name = "params",
            type = "JSONObject",
            value = paramsBody.trim().toString()
        )
        // Every event's serialized value is a StubProtoEvent, whatever its properties.
        val serializedProp = PropertyConstructor(
            override = true,
            visibleModifier = VisibleModifier.DEFAULT,
            name = "serialized",
            type = "ProtoEvent",
            value = "StubProtoEvent()"
        )
        return ClassConstructor(
            classPath = classPath,
            imports = imports.toList(),
            description = event.description,
            type = ClassType.CLASS,
            className = className,
            constructorParams = constructorParams,
            superClass = "PaltaEvent",
            properties = listOf(nameProp, paramsProp, serializedProp),
            functions = emptyList()
        )
    }

    private fun fabricConstructor(
        classPath: String,
        className: String,
        events: List<YamlEvent>,
    ): ClassConstructor {
        // Imports cover every Custom type among the events' properties, used directly or as a
        // Collection element. Other types import nothing, and duplicates are removed at the end.
        val imports = listOf(
            ImportConstructor(path = "com.jalrenia.analytics.core", className = "PaltaEvent"),
        ) + events.flatMap { event ->
            event.properties.mapNotNull { property ->
                when (val propType = property.type) {
                    is Type.Custom -> ImportConstructor(
                        path = propType.path,
                        className = propType.name
                    )

                    is Type.Collection -> (propType.genericType as? Type.Custom)?.let {
                        ImportConstructor(
                            path = it.path,
                            className = it.name
                        )
                    }

                    else -> null
                }
            }
        }

        // One function per event, named after the event with its first letter lowered and
        // returning PaltaEvent. The body is empty here and is filled in only by
        // mapInterfaceFabricToProvider.
        val functions = events.map { event ->
            val functionParams = event.properties.map {
                ConstructorParams(
                    propsModify = VisibleModifier.DEFAULT,
                    paramName = it.name,
                    paramType = it.name.toCamelCase(),
                    type = it.type,
                    documentation = it.description
                )
            }
            FunctionConstructor(
                override = false,
                name = event.name.decapitalize(),
                returnType = "PaltaEvent",
                params = functionParams,
                body = "",
                documentation = templateClass.buildDescription(event.description, functionParams)
            )
        }
        return ClassConstructor(
            classPath = classPath,
            imports = (imports).toSet().toList(),
            description = "",
            type = ClassType.INTERFACE,
            className = className,
            constructorParams = emptyList(),
            superClass = "",
            properties = emptyList(),
            functions = functions
        )
    }

    /**
     * The main fabric interface has no imports or functions, only the category-fabric properties
     * passed in.
     */
    private fun mainFabricConstructor(
        classPath: String,
        className: String,
        properties: List<PropertyConstructor>
    ): ClassConstructor {
        return ClassConstructor(
            classPath = classPath,
            imports = emptyList(),
            description = "",
            type = ClassType.INTERFACE,
            className = className,
            constructorParams = emptyList(),
            superClass = "",
            properties = properties,
            functions = emptyList()
        )
    }

    /**
     * Splits on underscores, capitalizes each piece and lowers the first letter: "user_id" gives
     * "User" and "Id", then "UserId", then "userId". A name without underscores keeps its letters
     * and only has its first letter lowered.
     */
    private fun String.toCamelCase(): String =
        split("_").joinToString(separator = "") { string ->
            string.capitalize()
        }.decapitalize()

}
