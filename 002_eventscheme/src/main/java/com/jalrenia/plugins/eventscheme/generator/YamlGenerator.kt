/*
 * Generates Kotlin source files for analytics events from parsed YAML event data and, when asked,
 * factory ("fabric") interfaces and classes that build those events. generate groups events by
 * category, turns each Android event into a ClassConstructor through eventConstructor, renders it
 * with the shared templateClass and writes it under the events directory, collecting each event's
 * rendered package as an import. For every named category, fabricConstructor builds an interface
 * with one function per Android event, and mapInterfaceFabricToProvider turns a second copy of it
 * into an implementing class. Each category then becomes a property of the main EventFabric
 * interface and its PaltaEventFabric object, which generateMainFabric writes last, once all
 * categories are known.
 */
package com.jalrenia.plugins.eventscheme.generator

import com.jalrenia.plugins.eventscheme.generator.constructors.ClassConstructor
import com.jalrenia.plugins.eventscheme.generator.constructors.ClassType
import com.jalrenia.plugins.eventscheme.generator.constructors.ConstructorParams
import com.jalrenia.plugins.eventscheme.generator.constructors.FunctionConstructor
import com.jalrenia.plugins.eventscheme.generator.constructors.ImportConstructor
import com.jalrenia.plugins.eventscheme.generator.constructors.PropertyConstructor
import com.jalrenia.plugins.eventscheme.generator.constructors.VisibleModifier
import com.jalrenia.plugins.eventscheme.parser.data.Platform
import com.jalrenia.plugins.eventscheme.parser.data.Type
import com.jalrenia.plugins.eventscheme.parser.data.YamlEvent

import java.io.File

class YamlGenerator {
    /**
     * Renders every ClassConstructor built here into source text, and also supplies package lines
     * and documentation blocks.
     */
    private val templateClass: TemplateClass = PaltaTemplateClass()

    /**
     * Every output file is created if missing and then fully overwritten, so running this again
     * replaces earlier output rather than appending to it.
     */
    fun generate(events: List<YamlEvent>, eventsDir: File, generateFabric: Boolean, fabricDir: File) {
        val generalFabric = arrayListOf<PropertyConstructor>()
        // Events are grouped by category so that each category gets its own fabric interface and
        // provider. eventPackages starts empty for each category, so each provider imports only
        // the events of its own category.
        events.groupBy { it.category }.forEach { (category, events) ->
            val eventPackages = arrayListOf<ImportConstructor>()
            // Events without Platform.ANDROID get no file and no import, so the category's
            // provider cannot reference them either.
            events.forEach { event ->
                if (event.platforms.contains(Platform.ANDROID)) {
                    // The file is created first because its path becomes the class path from which
                    // buildPackage derives the package used for the import below.
                    val eventFile = eventFile(eventsDir, event.category, event.name)
                    val eventConstructor = eventConstructor(eventFile.path, event.name, event)
                    val eventClass = templateClass.buildClass(eventConstructor)
                    eventFile.writeText(eventClass)
                    // The import path is the rendered package line with the leading "package "
                    // keyword removed, which lets the category provider reference the event class
                    // by name.
                    eventPackages.add(
                        ImportConstructor(
                            templateClass.buildPackage(
                                eventConstructor.classPath,
                                eventConstructor.className
                            ).substringAfter("package "),
                            event.name
                        )
                    )
                }
            }

            // Events without a category get no fabric: it would take the main fabric's name.
            if (generateFabric && category.isNotEmpty()) {
                // Only Android events have a class for the provider to construct.
                val androidEvents = events.filter { it.platforms.contains(Platform.ANDROID) }
                // For example, category "auth" gives the interface "AuthEventFabric" and the
                // provider "AuthEventFabricImpl".
                val fabricName = category.capitalize() + "EventFabric"
                val fabricProviderName = "${fabricName}Impl"
                val fabricInterface = fabricFile(fabricDir, fabricName)
                val fabricProvider = fabricFile(fabricDir, fabricProviderName)
                // The interface is built from the category's Android events. The provider below
                // takes the same functions and adds bodies that call the event classes.
                val fabricConstructor = fabricConstructor(fabricInterface.path, fabricName, androidEvents)
                // A second fabricConstructor call with the provider's own path gives an
                // independent constructor, which is then reshaped into the class that implements
                // the interface.
                val fabricProviderConstructor =
                    fabricConstructor(fabricProvider.path, fabricProviderName, androidEvents).mapInterfaceFabricToProvider(eventPackages, fabricName)
                val fabricInterfaceClass = templateClass.buildClass(fabricConstructor)
                val fabricProviderClass = templateClass.buildClass(fabricProviderConstructor)
                fabricInterface.writeText(fabricInterfaceClass)
                fabricProvider.writeText(fabricProviderClass)
                // The property is named by the raw category and typed by the category interface,
                // e.g. auth: AuthEventFabric; generateMainFabric relies on the type name to build
                // the provider name.
                generalFabric.add(
                    PropertyConstructor(false, VisibleModifier.DEFAULT, category, fabricName, "")
                )
            }
        }

        // This runs even when no category produced a fabric, which writes a main interface and
        // object with no properties.
        if (generateFabric) {
            generateMainFabric(fabricDir, generalFabric)
        }
    }

    private fun generateMainFabric(
        outputDir: File,
        fabricProperties: List<PropertyConstructor>
    ) {
        val generalFabricClassName = "EventFabric"
        // The object gets the same properties as the interface, each overridden with an instance
        // of the category provider.
        val generalFebricImplClassName = "PaltaEventFabric"
        val generalFabricFile = fabricFile(outputDir, generalFabricClassName)
        val generalFabricImplFile = fabricFile(outputDir, generalFebricImplClassName)
        val generalFabricClass =
            mainFabricConstructor(generalFabricFile.path, generalFabricClassName, fabricProperties)
        val generalFabricClassImpl = generalFabricClass.copy(
            classPath = generalFabricImplFile.path,
            type = ClassType.OBJECT,
            className = generalFebricImplClassName,
            superClass = generalFabricClassName,
            properties = generalFabricClass.properties.map {
                // With type "AuthEventFabric" the value becomes "AuthEventFabricImpl()", which
                // matches the provider class name built in generate.
                it.copy(override = true, value = it.type + "Impl()")
            }
        )
        generalFabricFile.writeText(templateClass.buildClass(generalFabricClass))
        generalFabricImplFile.writeText(templateClass.buildClass(generalFabricClassImpl))
    }

    private fun ClassConstructor.mapInterfaceFabricToProvider(
        eventPackages: List<ImportConstructor>,
        interfaceName: String
    ): ClassConstructor {
        return copy(
            imports = (imports + eventPackages).toSet().toList(),
            type = ClassType.CLASS,
            superClass = interfaceName,
            // Each provider function builds the event class of the same name from its parameters
            functions = functions.map { function ->
                val params = function.params.map {
                    // Each argument is passed positionally under its formatted name, in the order
                    // of the event's properties.
                    it.formattedName
                }.joinToString(prefix = "\n\t\t", separator = ",\n\t\t", postfix = "\n\t") {
                    it
                }.let { if (it.isBlank()) it.trim() else it }

                // The function name is the decapitalized event name, so capitalizing it again
                // yields the event class name for names that start with an upper-case letter.
                function.copy(
                    override = true,
                    body = "${function.name.capitalize()}($params)"
                )
            }
        )
    }

    private fun eventFile(parentDir: File, eventCategory: String, eventName: String): File {
        // An empty category puts the file straight into parentDir; mkdirs also creates missing
        // parent directories and does nothing if the directory already exists.
        val categoryDirectory = if (eventCategory.isNotEmpty()) {
            File(parentDir, eventCategory).apply { mkdirs() }
        } else {
            parentDir
        }
        val eventFile = File(categoryDirectory, "$eventName.kt")
        // createNewFile returns false without error when the file exists; the caller's writeText
        // replaces the content either way.
        eventFile.createNewFile()
        return eventFile
    }

    private fun fabricFile(parentDir: File, className: String): File {
        // Every fabric file, category or main, goes into the "fabrics" subdirectory of the given
        // directory.
        val outFabricsDir = File(parentDir, "fabrics").apply { mkdirs() }
        val fabricFile = File(outFabricsDir, "$className.kt")
        fabricFile.createNewFile()
        return fabricFile
    }

    private fun eventConstructor(
        classPath: String,
        className: String,
        event: YamlEvent
    ): ClassConstructor {
        // A set is used so that imports added repeatedly by several properties collapse to one
        // entry.
        val imports =
            mutableSetOf(
                ImportConstructor(
                    path = "com.jalrenia.analytics.core",
                    className = "PaltaEvent",
                ),
                ImportConstructor(
                    path = "com.jalrenia.analytics.core",
                    className = "ProtoEvent",
                ),
                ImportConstructor(
                    path = "com.jalrenia.analytics.core",
                    className = "StubProtoEvent",
                ),
                ImportConstructor(
                    path = "com.google.gson",
                    className = "JsonObject",
                )
            )

        // While mapping properties to constructor parameters, this also collects the imports their
        // types need: the custom type itself, or the element type of a collection.
        val constructorParams = event.properties.map { property ->
            (property.type as? Type.Custom)?.let { custom ->
                imports.add(ImportConstructor(path = custom.path, custom.name))
            }
            (property.type as? Type.Collection)?.let {
                // Collections are serialized with JsonArray and JsonPrimitive in the generated
                // params initializer, so those classes must be imported.
                imports.add(ImportConstructor(path = "com.google.gson", "JsonObject"))
                imports.add(ImportConstructor(path = "com.google.gson", "JsonArray"))
                imports.add(ImportConstructor(path = "com.google.gson", "JsonPrimitive"))
            }
            (property.type as? Type.Collection)?.genericType?.let {
                (it as? Type.Custom)?.let { custom ->
                    imports.add(ImportConstructor(path = custom.path, custom.name))
                }
            }
            // Event class parameters are private, while the fabric functions use the same names
            // and types with default visibility.
            ConstructorParams(
                VisibleModifier.PRIVATE,
                property.name,
                property.name.toCamelCase(),
                property.type,
                property.description
            )
        }

        // For a property "user_id" of a plain type the result is "JsonObject().apply {", then
        // "\t\taddProperty(\"user_id\", userId)" and "\t}"; with no properties it is just
        // "JsonObject()".
        val jsonInitializer = StringBuilder().apply {
            if (event.properties.isEmpty()) {
                append("JsonObject()").appendLine()
            } else {
                append("JsonObject().apply {").appendLine()
            }
            event.properties.forEachIndexed { index, property ->
                val serializedType = property.type.serializedType()
                // JsonObject takes a JsonArray through add, while plain and custom values go
                // through addProperty.
                val propertyAction = if (property.type is Type.Collection) {
                    "add"
                } else {
                    "addProperty"
                }
                val propertyValue = when (property.type) {
                    is Type.Collection -> {
                        // For "item_ids" this generates itemIds.fold(JsonArray()) { acc, value ->
                        // acc.add(JsonPrimitive(value)); acc }, with any conversion suffix of the
                        // element type appended after value.
                        property.name.toCamelCase() + ".fold(JsonArray()) { acc, value ->\n" +
                                "\t\t\tacc.add(JsonPrimitive(value$serializedType))\n" +
                                "\t\t\tacc\n" +
                                "\t\t}"
                    }

                    is Type.Custom -> {
                        // A custom value gets its toJsonValue suffix appended to the parameter
                        // name before it is added.
                        property.name.toCamelCase() + (property.type as Type.Custom).toJsonValue()
                    }

                    else -> property.name.toCamelCase()
                }
                append("\t\t$propertyAction(\"${property.name}\", $propertyValue)").appendLine()
                // The closing brace is written only after the last property, so it exists only
                // when the "apply {" opener was written; the empty case gets neither.
                if (index == event.properties.lastIndex) {
                    append("\t}").appendLine()
                }
            }
        }.toString()

        // Each event class gets three properties: its name as a quoted string literal, the params
        // JsonObject built above (trailing newline trimmed), and a StubProtoEvent.
        val properties = listOf(
            PropertyConstructor(
                true,
                VisibleModifier.DEFAULT,
                "name",
                String::class.java.simpleName,
                "\"${className}\""
            ),
            PropertyConstructor(true, VisibleModifier.DEFAULT, "params", "JsonObject", jsonInitializer.trim()),
            PropertyConstructor(
                true,
                VisibleModifier.DEFAULT,
                "serialized",
                "ProtoEvent",
                "StubProtoEvent()"
            )
        )

        return ClassConstructor(
            classPath = classPath,
            imports = imports.toList(),
            classDescription = event.description,
            type = ClassType.CLASS,
            className = className,
            constructorParams = constructorParams,
            superClass = "PaltaEvent",
            properties = properties,
            functions = emptyList()
        )
    }

    /**
     * Returns the conversion suffix appended to a value when it is serialized; collections recurse
     * into their element type, and null, plain or unrecognised types give "".
     */
    private fun Type?.serializedType(): String {
        return when (this) {
            is Type.Collection -> genericType.serializedType()
            is Type.Custom -> toJsonValue()
            else -> ""
        }
    }

    private fun fabricConstructor(classPath: String, className: String, events: List<YamlEvent>): ClassConstructor {
        val imports = listOf(
            ImportConstructor(
                path = "com.jalrenia.analytics.core",
                className = "PaltaEvent"
            )
        )
        // Imports come from custom property types and from custom element types of collections;
        // the set below removes duplicates shared by several events.
        val customImports = events.map { event ->
            event.properties.mapNotNull { property ->
                when {
                    property.type is Type.Custom -> ImportConstructor(
                        (property.type as Type.Custom).path, (property.type as Type.Custom).name
                    )
                    (property.type as? Type.Collection)?.genericType is Type.Custom -> {
                        val genericType = (property.type as Type.Collection).genericType as Type.Custom
                        ImportConstructor(genericType.path, genericType.name)
                    }

                    else -> null
                }
            }
        }.flatten()
        // One interface function per event, returning PaltaEvent with the event's properties as
        // parameters and an empty body, which the provider later fills in.
        val functions = events.map { event ->
            val constructorParams = event.properties.map { property ->
                ConstructorParams(
                    VisibleModifier.DEFAULT,
                    property.name,
                    property.name.toCamelCase(),
                    property.type,
                    property.description
                )
            }
            val description = templateClass.buildDescription(event.description, constructorParams)

            // An event named "SignUp" becomes the function "signUp".
            FunctionConstructor(
                override = false,
                name = event.name.decapitalize(),
                returnType = "PaltaEvent",
                params = constructorParams,
                body = "",
                description = description
            )
        }
        // Arguments are positional: path, imports, empty description, type, name, no constructor
        // parameters, no superclass, no properties, then the functions.
        return ClassConstructor(
            classPath,
            (imports + customImports).toSet().toList(),
            "",
            ClassType.INTERFACE,
            className,
            emptyList(),
            "",
            emptyList(),
            functions
        )
    }

    private fun mainFabricConstructor(
        classPath: String,
        className: String,
        properties: List<PropertyConstructor>
    ): ClassConstructor {
        // The main interface only declares the category properties; it has no imports and no
        // functions.
        return ClassConstructor(
            classPath,
            emptyList(),
            "",
            ClassType.INTERFACE,
            className,
            emptyList(),
            "",
            properties,
            emptyList()
        )
    }

    private fun String.toCamelCase(): String {
        // Splits on underscores, capitalizes each part and lowers the first letter, so
        // "item_count" becomes "itemCount" and a name without underscores only has its first
        // letter lowered.
        return split("_").joinToString(separator = "") { it.capitalize() }.decapitalize()
    }
}
