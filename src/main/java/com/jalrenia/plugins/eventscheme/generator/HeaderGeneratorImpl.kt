/*
 * Generates Kotlin source text for an analytics header: a holder interface with a `with(header)`
 * function returning PaltaEvent, and a header class extending PaltaHeader. Both generators fill a
 * StringBuilder in order (package line, imports, declaration, member functions, closing brace),
 * with templateClass producing each fragment. The class's imports come from ImportExtractor, run
 * over a placeholder event built from the header, on top of a default import list. When
 * featureProto is true, the class also imports a proto EventHeader class and gets a toProtoHeader
 * function, which serialized() then calls.
 */
package com.jalrenia.plugins.eventscheme.generator

import com.jalrenia.plugins.eventscheme.shieldName
import com.jalrenia.plugins.eventscheme.tab
import com.jalrenia.plugins.eventscheme.toCamelCase
import com.jalrenia.plugins.eventscheme.generator.constructors.ClassType
import com.jalrenia.plugins.eventscheme.generator.constructors.ConstructorParams
import com.jalrenia.plugins.eventscheme.generator.constructors.FunctionConstructor
import com.jalrenia.plugins.eventscheme.generator.constructors.ImportConstructor
import com.jalrenia.plugins.eventscheme.generator.constructors.VisibleModifier
import com.jalrenia.plugins.eventscheme.parser.data.Event
import com.jalrenia.plugins.eventscheme.parser.data.Header
import com.jalrenia.plugins.eventscheme.parser.data.Property
import com.jalrenia.plugins.eventscheme.templates.FunctionTemplate
import com.jalrenia.plugins.eventscheme.templates.createProtoHeader

class HeaderGeneratorImpl(
    private val templateClass: TemplateClass,
) : HeaderGenerator {

    private val importExtractor = ImportExtractor()
    private val propertySerializer = PropertySerializer()
    private val functionTemplate = FunctionTemplate()

    override fun generateHeaderHolder(
        targetPath: String,
        header: Header,
        featureProto: Boolean,
    ): String =
        StringBuilder()
            .apply {
                appendLine(templateClass.buildPackage(targetPath, header.name))
                appendLine()
                appendLine(templateClass.buildImport("com.jalrenia.analytics.core", "PaltaEvent"))
                appendLine()
                // The interface name is the capitalized header name plus "Holder", and the "}"
                // appended at the end closes this interface.
                appendLine(templateClass.buildConstructor(ClassType.INTERFACE, header.name.capitalize() + "Holder", emptyList(), "", false))
                // Tabbed once so the generated `with` function sits inside the interface body.
                appendLine(
                    functionTemplate.multiLine(
                        "",
                        "with",
                        listOf("header" to header.name.capitalize()),
                        "PaltaEvent",
                        ""
                    ).tab(),
                )
                appendLine("}")
            }
            .toString()

    override fun generateHeader(targetPath: String, header: Header, featureProto: Boolean): String =
        StringBuilder()
            .also {
                it.appendLine(templateClass.buildPackage(targetPath, header.name))
                it.appendLine()

                // Import extraction works on events, so the header's properties are wrapped in a placeholder event.
                it.appendLine()
                val event = createFakeEvent(header)
                val headerClassName = header.name.capitalize()
                // The proto package is derived from the generated package line rather than from
                // targetPath, so it depends on the text buildPackage returns.
                val imports = getImports(getPathForProto(templateClass.buildPackage(targetPath, header.name)), headerClassName, featureProto)
                // The default imports are passed in alongside the plugin-discovered ones (enums,
                // custom types and their collection forms), and each returned constructor is
                // written as its own import line.
                importExtractor.extractImports(
                    targetPath = targetPath,
                    event = event,
                    defaultImports = imports,
                    extractorPlugins = listOf(
                        ImportExtractor.enumPlugin,
                        ImportExtractor.collectionEnumPlugin,
                        ImportExtractor.customTypePlugin,
                        ImportExtractor.collectionCustomTypePlugin
                    )
                ).forEach { importConstructor ->
                    it.appendLine(templateClass.buildImport(importConstructor.packagePath, importConstructor.className))
                }

                it.appendLine()
                // Each property becomes a private constructor parameter with its camel-cased,
                // shielded name; the original scheme name, type, type parameters and description
                // are passed along with it.
                val constructParams = header.properties.map { propertyToConstructParams(it) }
                it.appendLine(templateClass.buildConstructor(ClassType.CLASS, header.name, constructParams, "PaltaHeader", false))

                // These two overrides are emitted before the optional proto function, all inside
                // the class body.
                val functions = getDefaultFunctions(header.properties, featureProto = featureProto)

                functions.forEach { body ->
                    it.appendLine(templateClass.buildFunction(body, strictMode = false))
                }
                // Appended before the closing brace so toProtoHeader is a member of the class that
                // serialized() calls.
                if (featureProto) attachHeaderProtoFun(it, header)
                it.appendLine("}")
            }.toString()

    private fun propertyToConstructParams(property: Property) =
        ConstructorParams(
            VisibleModifier.PRIVATE,
            property.name,
            property.name.toCamelCase().shieldName(),
            property.type,
            property.typeParams,
            property.description
        )

    /**
     * Only properties and tags feed import extraction, so the other fields are placeholders and
     * id -1 marks the event as not coming from the scheme file.
     */
    private fun createFakeEvent(header: Header) = Event(
        id = -1,
        name = "fakeEvent",
        category = "",
        description = "",
        platforms = emptyList(),
        properties = header.properties,
        tags = header.tags,
        isDeprecated = false,
        targets = emptyList(),
        legacyName = ""
    )

    /**
     * Pairs each property's camel-cased, shielded name with its type, the same naming as
     * propertyToConstructParams, so the generated proto code refers to the class's own fields.
     */
    private fun attachHeaderProtoFun(stringBuilder: StringBuilder, header: Header) {
        val propertiesNameToType = header.properties.map {
            it.name.toCamelCase().shieldName() to it.type
        }
        // The body is tabbed once and then the whole function is tabbed again, indenting it inside
        // the class.
        stringBuilder.appendLine(
            functionTemplate.multiLine(
                functionName = "toProtoHeader",
                returnType = "ByteString",
                functionBody = createProtoHeader(header.name, propertiesNameToType).tab()
            ).tab()
        )
    }
    private fun getDefaultFunctions(properties: List<Property>, featureProto: Boolean): List<FunctionConstructor> {
        // With featureProto false, serialized() returns an empty ByteString instead of proto
        // bytes.
        val serializeImpl = if (featureProto) "toProtoHeader()" else "ByteString.EMPTY"
        return listOf(
            FunctionConstructor(
                isOverride = true,
                name = "params",
                returnType = "Map<String, Any>",
                emptyList(),
                body = propertySerializer.addToMap(properties, emptyList()),
                "",
                false
            ),
            FunctionConstructor(
                isOverride = true,
                name = "serialized",
                returnType = "ByteString",
                emptyList(),
                body = serializeImpl,
                "",
                false
            ),
        )
    }

    /**
     * listOfNotNull drops the proto import when featureProto is false; for className "Common" it
     * would otherwise add EventHeaderCommon from protoPackage.
     */
    private fun getImports(
        protoPackage: String,
        className: String,
        featureProto: Boolean,
    ) = listOfNotNull(
        ImportConstructor("com.google.protobuf", "ByteString"),
        ImportConstructor("com.jalrenia.analytics.core", "PaltaHeader"),
        if (featureProto) ImportConstructor(protoPackage, "EventHeader$className") else null
    )

    /**
     * Takes the second space-separated word of the package line, cuts it before "headers" and
     * appends "proto": "package com.app.headers" gives "com.app.proto".
     */
    private fun getPathForProto(targetPackage: String): String = targetPackage.split(" ")[1].substringBefore("headers") + "proto"
}
