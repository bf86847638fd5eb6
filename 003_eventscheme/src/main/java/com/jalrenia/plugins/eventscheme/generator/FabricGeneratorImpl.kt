/*
 * Generates Kotlin source text for event factories: for each category an interface and an
 * implementation with one function per event, plus a top-level interface and a singleton object
 * that expose each category's factory. Each generator fills its own StringBuilder in a fixed
 * order: a package line from templateClass, three newlines, any imports, a type header from
 * buildConstructor, the members, then a closing brace. TemplateClass formats every piece, while
 * this class decides the content and the order. The generators share no mutable state, but they
 * rely on names matching: a category "user" must yield "UserEventFabric" and "UserEventFabricImpl"
 * in every file that refers to them.
 */
package com.jalrenia.plugins.eventscheme.generator

import com.jalrenia.plugins.eventscheme.generator.constructors.ClassType
import com.jalrenia.plugins.eventscheme.generator.constructors.ConstructorParams
import com.jalrenia.plugins.eventscheme.generator.constructors.FunctionConstructor
import com.jalrenia.plugins.eventscheme.generator.constructors.ImportConstructor
import com.jalrenia.plugins.eventscheme.generator.constructors.PropertyConstructor
import com.jalrenia.plugins.eventscheme.generator.constructors.VisibleModifier
import com.jalrenia.plugins.eventscheme.parser.data.Event
import com.jalrenia.plugins.eventscheme.parser.data.Property
import com.jalrenia.plugins.eventscheme.parser.data.Type
import com.jalrenia.plugins.eventscheme.parser.data.TypeParams
import java.util.Locale

class FabricGeneratorImpl(
    private val templateClass: TemplateClass
) : FabricGenerator {

    override fun generateFabricInterface(
        targetPath: String,
        category: String,
        events: Map<String, List<Event>>,
        strictMode: Boolean,
    ): String {
        val constructor = StringBuilder()

        // capitalize changes only the first character, so category "user" gives "UserEventFabric",
        // and generateFabricImplementation must build the same name for its implements clause.
        val className = "${category.capitalize(Locale.getDefault())}EventFabric"

        val imports = extractImports(events = events)
        // Functions follow the iteration order of the map and of each list. Parameters here are
        // marked PRIVATE, while the implementation builds DEFAULT ones through
        // propertyToConstructorParams. The snake_case property name is kept as originalName next
        // to its camelCase form.
        val functions = events.flatMap { eventsMap ->
            eventsMap.value.map { event ->
                val constructorParams = event.properties.map { property ->
                    ConstructorParams(
                        visibleModifier = VisibleModifier.PRIVATE,
                        originalName = property.name,
                        name = toCamelCase(property.name),
                        type = property.type,
                        typeParams = property.typeParams,
                        description = property.description,
                    )
                }
                val functionDescription = templateClass.buildDescription(
                    event.description, constructorParams
                )

                // The body stays empty because the interface only declares the function. An event
                // "UserLogin" produces the function name "userLogin", and name keeps "UserLogin"
                // as the event type.
                FunctionConstructor(
                    override = false,
                    absoluteName = event.name.decapitalize(Locale.getDefault()),
                    name = event.name,
                    params = constructorParams,
                    body = "",
                    description = functionDescription
                )
            }
        }

        constructor
            .append(
                templateClass.buildPackage(
                    targetPath = targetPath,
                    className = className
                )
            )
            .append('\n')
            .append('\n')
            .append('\n')

        imports.forEach {
            constructor.append(
                templateClass.buildImport(
                    path = it.path,
                    className = it.className
                )
            ).append('\n')
        }
        // The separating blank line is added only when at least one import was written, so a file
        // without imports has no extra gap.
        if (imports.isNotEmpty()) {
            constructor.append('\n')
        }

        constructor.append(
            templateClass.buildConstructor(
                classType = ClassType.INTERFACE,
                className = className,
                listParams = emptyList(),
                implements = "",
                strictMode = strictMode
            )
        ).append('\n')

        functions.forEach {
            constructor.append(
                templateClass.buildFunction(
                    it,
                    strictMode = strictMode
                )
            ).append('\n')
        }
        // Closes the type body opened by the buildConstructor header; the members are appended
        // between that header and this brace.
        constructor.append("}").append('\n')

        return constructor.toString()
    }

    override fun generateFabricImplementation(
        targetPath: String,
        category: String,
        events: Map<String, List<Event>>,
        strictMode: Boolean,
    ): String {
        val constructor = StringBuilder()

        val className = "${category.capitalize(Locale.getDefault())}EventFabricImpl"
        // Has to equal the className built in generateFabricInterface, otherwise the generated
        // class would implement a type that does not exist.
        val interfaceName = "${category.capitalize(Locale.getDefault())}EventFabric"

        val imports = extractImports(events)
        // The category keys are ignored here; only the events matter, in flattened map order.
        val functions = events.values.flatten().map { event ->
            val params = propertyToConstructorParams(event.properties)

            val functionBody = StringBuilder()

            // The body is a constructor call with named arguments. For event "Login" with property
            // "user_id" it becomes "Login(\n\t\tuserId = userId,\n\t)". toCamelCase is applied
            // again to names that are already camelCase, and "userId" stays "userId" because it
            // has no underscore to split on.
            functionBody.append("${event.name}(")

            // The newline and the indent before ")" are added only when there are parameters, so
            // an event without properties yields just "Login()".
            if (params.isNotEmpty()) {
                functionBody.append("\n")
            }
            params.forEach {
                functionBody.append("\t\t${toCamelCase(it.name)} = ${toCamelCase(it.name)},")
                    .append('\n')
            }

            if (params.isNotEmpty()) {
                functionBody.append("\t")
            }

            functionBody.append(")")

            val functionDescription = templateClass.buildDescription(
                event.description, params
            )

            // override is true because each function implements the one declared with the same
            // name in the category interface.
            FunctionConstructor(
                override = true,
                absoluteName = event.name.decapitalize(Locale.getDefault()),
                name = event.name,
                params = params,
                body = functionBody.toString(),
                description = functionDescription
            )
        }

        constructor
            .append(
                templateClass.buildPackage(
                    targetPath = targetPath,
                    className = className
                )
            )
            .append('\n')
            .append('\n')
            .append('\n')

        imports.forEach {
            constructor.append(
                templateClass.buildImport(
                    path = it.path,
                    className = it.className
                )
            ).append('\n')
        }
        if (imports.isNotEmpty()) {
            constructor.append('\n')
        }

        constructor.append(
            templateClass.buildConstructor(
                classType = ClassType.CLASS,
                className = className,
                listParams = emptyList(),
                implements = interfaceName,
                strictMode = strictMode
            )
        ).append('\n')

        functions.forEach {
            constructor.append(
                templateClass.buildFunction(
                    it,
                    strictMode = strictMode
                )
            ).append('\n')
        }
        constructor.append("}").append('\n')

        return constructor.toString()
    }

    override fun generateMainFabricInterface(
        targetPath: String,
        categories: List<String>,
    ): String {
        val constructor = StringBuilder()

        // This fixed name is repeated as the implements target in
        // generateMainFabricImplementation.
        val className = "EventFabric"

        constructor
            .append(
                templateClass.buildPackage(
                    targetPath = targetPath,
                    className = className
                )
            )
            .append('\n')
            .append('\n')
            .append('\n')

        // strictMode is fixed to true here, unlike the per-category generators, which take it from
        // the caller.
        constructor.append(
            templateClass.buildConstructor(
                classType = ClassType.INTERFACE,
                className = className,
                listParams = emptyList(),
                implements = "",
                strictMode = true
            )
        ).append('\n')

        // Writes one property per category, named by the raw category string and typed as that
        // category's interface. No imports are written, so these types are referenced by their
        // simple names only.
        categories.forEach { category ->
            constructor.append(
                templateClass.buildProperty(
                    PropertyConstructor(
                        override = false,
                        visibleModifier = VisibleModifier.DEFAULT,
                        absoluteName = category,
                        type = "${category.capitalize(Locale.getDefault())}EventFabric",
                        body = ""
                    )
                )
            ).append('\n')
        }

        constructor.append("}").append('\n')

        return constructor.toString()
    }

    override fun generateMainFabricImplementation(
        targetPath: String,
        categories: List<String>
    ): String {
        val constructor = StringBuilder()

        // A fixed object name; categories do not affect it.
        val className = "PaltaEventFabric"

        // Each property overrides its counterpart in EventFabric and is initialized with a new
        // implementation instance. For "user" the type is "UserEventFabric" and the body is
        // "UserEventFabricImpl()".
        val properties = categories.map { category ->
            PropertyConstructor(
                override = true,
                visibleModifier = VisibleModifier.DEFAULT,
                absoluteName = category,
                type = "${category.capitalize(Locale.getDefault())}EventFabric",
                body = "${category.capitalize(Locale.getDefault())}EventFabricImpl()"
            )
        }
        constructor
            .append(
                templateClass.buildPackage(
                    targetPath = targetPath,
                    className = className
                )
            )
            .append('\n')
            .append('\n')
            .append('\n')

        // ClassType.OBJECT makes the result a single instance that implements EventFabric.
        constructor.append(
            templateClass.buildConstructor(
                classType = ClassType.OBJECT,
                className = className,
                listParams = emptyList(),
                implements = "EventFabric",
                strictMode = true
            )
        ).append('\n')

        properties.forEach {
            constructor.append(
                templateClass.buildProperty(
                    constructor = it
                )
            ).append('\n')
        }

        constructor.append("}").append('\n')

        return constructor.toString()
    }

    /**
     * Gathers three kinds of imports: the event classes themselves, custom property types, and the
     * enum or custom element types of collection properties.
     */
    private fun extractImports(events: Map<String, List<Event>>): List<ImportConstructor> {
        val allEvents = events.values.flatten()
        val allProperties = allEvents.flatMap { event -> event.properties }
        // The package path is the second word of the generated "package ..." line
        val eventImports = events.flatMap { eventsMap ->
            eventsMap.value.map { event ->
                val eventPackage = templateClass.buildPackage(
                    eventsMap.key, event.name
                )
                    .split(" ")[1]

                // Indexing [1] assumes the package line contains a space. Without one, it throws
                // IndexOutOfBoundsException.
                ImportConstructor(eventPackage, event.name)
            }
        }
            .toList()

        // Covers only properties whose own type is Custom; a Custom type used as a collection
        // element is handled by collectionImports.
        val customTypeImports = allProperties.asSequence()
            .map { it.type }
            .filterIsInstance<Type.Custom>()
            .map { ImportConstructor(it.path, it.name) }
            .toList()

        // Keeps only collection properties whose element type is Enum or Custom, since only those
        // need an extra import.
        val collectionImports = events
            .flatMap { eventsMap ->
                eventsMap.value.flatMap { event ->
                    event.properties.filter { it.type is Type.Collection }
                        .filter { type ->
                            (type.type as Type.Collection).genericType is Type.Enum
                                    || (type.type as Type.Collection).genericType is Type.Custom
                        }
                        .map { property ->
                            val type = property.type as Type.Collection
                            // The enums package is derived from the event's package by cutting it
                            // at the category and appending "enums". With a package word
                            // "a.b.user.events" and category "user", the result is "a.b.enums".
                            // The cast to EnumParams throws ClassCastException if the property
                            // carries other params.
                            if (type.genericType is Type.Enum) {
                                val typeParams = property.typeParams as TypeParams.EnumParams
                                val eventPackage =
                                    "${templateClass.buildPackage(eventsMap.key, event.name)
                                        .split(" ")[1]
                                        .substringBefore(event.category)}enums"

                                ImportConstructor(
                                    eventPackage, (property.typeParams as TypeParams.EnumParams).name
                                )
                            } else {
                                // A Custom element type is imported from its own path and name,
                                // like a direct Custom property.
                                val genericType = type.genericType as Type.Custom
                                ImportConstructor(
                                    genericType.path,
                                    genericType.name
                                )
                            }
                        }
                        .toList()
                }
            }

        // toSet removes repeated imports and keeps the first occurrence in order, so event imports
        // come first, then custom types, then collection element types.
        return (eventImports + customTypeImports + collectionImports)
            .toSet().toList()
    }

    /**
     * Used by the implementation generator. Parameters get DEFAULT visibility, unlike the PRIVATE
     * ones the interface generator builds inline.
     */
    private fun propertyToConstructorParams(properties: List<Property>): List<ConstructorParams> {
        return properties.map { property: Property ->
            ConstructorParams(
                visibleModifier = VisibleModifier.DEFAULT,
                originalName = property.name,
                name = toCamelCase(property.name),
                type = property.type,
                typeParams = property.typeParams,
                description = property.description
            )
        }
    }

    /**
     * Splits on underscores, capitalizes each part, joins the parts and lowercases the first
     * character: "user_id" becomes ["user","id"], then "UserId", then "userId". Empty parts from
     * "a__b" add nothing. Case changes use the default locale, so the output can differ between
     * machines.
     */
    private fun toCamelCase(value: String): String =
        value.split("_")
            .joinToString("") {
                it.capitalize(Locale.getDefault())
            }
            .decapitalize(Locale.getDefault())
}
