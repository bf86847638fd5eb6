/*
 * Generates the Kotlin source text of one analytics event class from a parsed Event and its
 * headers. generateEvent appends, in order, the package line, imports, an optional deprecation
 * annotation, the description, and the class header with PaltaEvent and one Holder per header as
 * parents. It then adds an optional private header set, the overridden functions, one with() per
 * header, the proto functions in proto mode, and the closing brace. TemplateClass renders the
 * individual pieces, while this class adds the newlines and tabs between them. The useProto flag
 * selects the imports, the serialized() body and whether the proto functions are emitted, and
 * strictMode is passed to constructor and function rendering.
 */
package com.jalrenia.plugins.eventscheme.generator

import com.jalrenia.plugins.eventscheme.shieldName
import com.jalrenia.plugins.eventscheme.tab
import com.jalrenia.plugins.eventscheme.toCamelCase
import com.jalrenia.plugins.eventscheme.generator.constructors.ClassType
import com.jalrenia.plugins.eventscheme.generator.constructors.ConstructorParams
import com.jalrenia.plugins.eventscheme.generator.constructors.FunctionConstructor
import com.jalrenia.plugins.eventscheme.generator.constructors.ImportConstructor
import com.jalrenia.plugins.eventscheme.generator.constructors.PropertyConstructor
import com.jalrenia.plugins.eventscheme.generator.constructors.VisibleModifier
import com.jalrenia.plugins.eventscheme.parser.data.Event
import com.jalrenia.plugins.eventscheme.parser.data.Header
import com.jalrenia.plugins.eventscheme.templates.FunctionTemplate
import com.jalrenia.plugins.eventscheme.templates.createEventHeader
import com.jalrenia.plugins.eventscheme.templates.createProtoEvent

/**
 * Builds the Kotlin source of one event class as a single string; output order follows the append
 * order below.
 */
internal class EventGeneratorImpl(
    private val templateClass: TemplateClass
) : EventGenerator {

    /**
     * Gathers imports from the event's property types through the plugin list built in
     * getExtractorPlugins.
     */
    private val importExtractor = ImportExtractor()
    /**
     * Produces the body expression of params() from the event properties and headers.
     */
    private val propertySerializer = PropertySerializer()
    private val functionTemplate = FunctionTemplate()

    /**
     * Always imported: the parent list always names PaltaEvent, serialized() always returns
     * ProtoEvent, and jsonParams() builds a JSONObject.
     */
    private val defaultImports = listOf(
        ImportConstructor(packagePath = "com.jalrenia.analytics.core", className = "PaltaEvent"),
        ImportConstructor(packagePath = "com.jalrenia.analytics.core", className = "ProtoEvent"),
        ImportConstructor(packagePath = "org.json", className = "JSONObject")
    )

    /**
     * getConstructorParams runs twice on the same event, once for the description and once for the
     * class header, so both see the same parameter list in property order.
     */
    override fun generateEvent(
        targetPath: String,
        event: Event,
        headers: List<Header>,
        strictMode: Boolean,
        useProto: Boolean
    ): String {
        return StringBuilder().run {
            append(templateClass.buildPackage(targetPath, event.name)).append('\n')
            // Together with the newline above, this leaves two blank lines between the package
            // line and the imports.
            append('\n').append('\n')
            getImports(targetPath, event, headers, useProto).forEach {
                append(templateClass.buildImport(it.packagePath, it.className)).append('\n')
            }
            append('\n')
            // The annotation is written before the description text, ahead of everything that
            // describes the class.
            if (event.isDeprecated) {
                append("""@Deprecated("This event is marked as deprecated in eventScheme")""").append('\n')
            }
            append(templateClass.buildDescription(event.description, getConstructorParams(event)))
            append(
                templateClass.buildConstructor(
                    ClassType.CLASS,
                    event.name,
                    getConstructorParams(event),
                    buildParent(headers),
                    strictMode
                )
            )
            append('\n')
            // The _headers set exists only when there are headers; the with() functions that write
            // to it are also generated only per header.
            if (headers.isNotEmpty()) {
                append(templateClass.buildProperty(getHeaderProperty())).append('\n')
            }
            // Emits targets, name, params, jsonParams and serialized, in that order, each rendered
            // with the same strictMode.
            getDefaultFunction(event, headers, useProto).forEach {
                append(templateClass.buildFunction(it, strictMode)).append('\n')
            }
            // Produces an empty list when there are no headers, so nothing is appended.
            generateHeaderHolderFunctions(
                targetPath, event, headers
            ).forEach { builder -> append(builder).append('\n') }
            // toProtoEvent() is emitted only in proto mode, matching serialized() and the proto
            // import plugin chosen for the same flag.
            if (useProto) {
                attachEventProtoFun(this, event)
                attachEventHeaderFun(this, headers)
            }

            // The proto functions above are appended before this brace, so they stay inside the
            // class body.
            append("}").append('\n')
            toString()
        }
    }

    /**
     * The defaults plus the header imports form the base list, and the plugins then add imports
     * derived from the event's own data.
     */
    private fun getImports(
        targetPath: String,
        event: Event,
        headers: List<Header>,
        useProto: Boolean
    ) : List<ImportConstructor> {
        return importExtractor.extractImports(
            targetPath,
            event,
            defaultImports + importExtractor.buildFullHeadersImports(targetPath, headers, useProto),
            getExtractorPlugins(useProto)
        )
    }

    /**
     * listOfNotNull drops the inactive entry, so exactly one of protoPlugin and stubProtoPlugin
     * runs.
     */
    private fun getExtractorPlugins(useProto: Boolean): List<((String, Event) -> List<ImportConstructor>)> {
        return listOfNotNull(
            ImportExtractor.customTypePlugin,
            ImportExtractor.collectionCustomTypePlugin,
            ImportExtractor.enumPlugin,
            ImportExtractor.collectionEnumPlugin,
            ImportExtractor.targetPlugin,
            if (useProto) ImportExtractor.protoPlugin else null,
            if (!useProto) ImportExtractor.stubProtoPlugin else null
        )
    }

    /**
     * The body is tabbed once inside the function, and the whole function is tabbed again to sit
     * at class-member indent.
     */
    private fun attachEventProtoFun(builder: StringBuilder, event: Event) {
        // Names go through the same toCamelCase and shieldName as the constructor parameters, so
        // the proto body uses the generated variable names.
        val protoParams = event.properties.map { param -> param.name.toCamelCase().shieldName() to param.type }
        builder.appendLine(
            functionTemplate.multiLine(
                functionName = "toProtoEvent",
                returnType = "ProtoEvent",
                functionBody = createProtoEvent(event.name, event.id, protoParams).tab()
            ).tab()
        )
    }

    /**
     * Only header names reach createEventHeader, and in proto mode this runs even when the header
     * list is empty.
     */
    private fun attachEventHeaderFun(builder: StringBuilder, headers: List<Header>) {
        builder.appendLine(
            functionTemplate.multiLine(
                functionName = "toProtoHeader",
                returnType = "ByteString",
                functionBody = createEventHeader(headers.map { it.name }).tab()
            ).tab()
        )
    }

    /**
     * Holder names use the capitalized header name, the same form used as the with() parameter
     * type.
     */
    private fun buildParent(headers: List<Header>): String {
        // Example: headers A, B give "PaltaEvent, AHolder, BHolder"; no headers give plain
        // "PaltaEvent".
        val holders = headers.joinToString(", ") { "${it.name.capitalize()}Holder" }
        return "PaltaEvent" + holders.let { if (it.isNotEmpty()) ", $it" else it }
    }

    /**
     * Starts empty; each generated with() call adds its header to this set.
     */
    private fun getHeaderProperty(): PropertyConstructor = PropertyConstructor(
        isOverride = false,
        visibleModifier = VisibleModifier.PRIVATE,
        name = "_headers",
        type = "MutableSet<PaltaHeader>",
        initializer = "mutableSetOf()"
    )

    /**
     * Every parameter is private, so constructor values are visible only to the generated
     * functions.
     */
    private fun getConstructorParams(event: Event): List<ConstructorParams> {
        return event.properties.map {
            // name keeps the scheme's spelling; formattedName holds the Kotlin identifier derived
            // from it.
            ConstructorParams(
                visibleModifier = VisibleModifier.PRIVATE,
                name = it.name,
                formattedName = it.name.toCamelCase().shieldName(),
                type = it.type,
                typeParams = it.typeParams,
                description = it.description
            )
        }
    }

    /**
     * Every body here is a Kotlin expression string; only params depends on both properties and
     * headers.
     */
    private fun getDefaultFunction(
        event: Event,
        headers: List<Header>,
        useProto: Boolean
    ): List<FunctionConstructor> {
        // Null or empty targets yield "emptyList()".
        val targetV = if (event.targets.isNullOrEmpty()) "emptyList()"
        else event.targets.joinToString(",\n", "listOf(\n", ",\n\t).map { it.target }") { "\t\tTarget.${it.uppercase()}" }
        // In proto mode this calls the toProtoEvent() emitted by attachEventProtoFun; otherwise it
        // builds a StubProtoEvent, whose import comes from stubProtoPlugin.
        val serialized =
            if (useProto) "toProtoEvent()" else "StubProtoEvent()"
        // jsonParams wraps the map from params(), so both return the same data.
        return listOf(
            FunctionConstructor(true, "targets", "List<String>", emptyList(), targetV, "", false),
            FunctionConstructor(true, "name", "String", emptyList(), "\"${event.name}\"", "", false),
            FunctionConstructor(
                true,
                "params",
                "Map<String, Any>",
                emptyList(),
                propertySerializer.addToMap(event.properties, headers),
                "",
                false
            ),
            FunctionConstructor(
                true,
                "jsonParams",
                "JSONObject",
                emptyList(),
                "JSONObject(params())",
                "",
                false
            ),
            FunctionConstructor(
                true,
                "serialized",
                "ProtoEvent",
                emptyList(),
                serialized,
                "",
                false
            )
        )
    }

    /**
     * Returns one fully indented with() function per header, in header order.
     */
    private fun generateHeaderHolderFunctions(
        targetPath: String, event: Event, headers: List<Header>
    ): List<String> {
        // Takes the token after the first space of the package line; this throws if buildPackage
        // returns text without a space.
        val eventSelector = templateClass.buildPackage(targetPath, event.name).split(" ")[1]
        // When a header has the same name as the event, the return type is qualified with the
        // package token so it names the event class. Example: with token "com.x.events", event
        // Session and header Session, the return type is "com.x.events.Session".
        val eventNameSelector =
            headers.map { it.name }.contains(event.name).let { if (it) "$eventSelector.${event.name}" else event.name }
        // One body is shared by every with() function; returning this allows chained with() calls.
        val eventHdBuilder = StringBuilder().apply {
            appendLine("{")
            appendLine("\t\t_headers.add(header)")
            appendLine("\t\treturn this")
            append("\t}")
        }
        // The parameter type is the capitalized header name, matching the Holder interfaces in
        // buildParent.
        return headers.map { header ->
            val name = header.name.capitalize()
            // Each non-empty line gets one tab, the prefix adds a further tab before the first
            // line, and empty lines stay empty.
            templateClass.buildFunction(
                isOverride = true,
                name = "with",
                params = listOf("header" to name),
                returnType = eventNameSelector,
                body = eventHdBuilder.toString()
            ).lines().joinToString("\n", "\t") { if (it.isEmpty()) it else "\t$it" }
        }
    }
}
