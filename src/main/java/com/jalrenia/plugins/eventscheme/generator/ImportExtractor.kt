/*
 * Builds the import lists for generated event sources. extractImports runs each plugin function on
 * the target path and event, merges the results with the default imports, then orders them and
 * drops repeats. The companion holds the stock plugins and path helpers. Every path helper cuts
 * the target path at its last "/events" and appends a fixed subfolder (headers, enums, target or
 * proto) to find the package of the class to import. buildFullHeadersImports works the same way
 * for header classes but is called directly rather than as a plugin.
 */
package com.jalrenia.plugins.eventscheme.generator

import com.jalrenia.plugins.eventscheme.generator.constructors.ImportConstructor
import com.jalrenia.plugins.eventscheme.parser.data.Event
import com.jalrenia.plugins.eventscheme.parser.data.Header
import com.jalrenia.plugins.eventscheme.parser.data.Type
import com.jalrenia.plugins.eventscheme.parser.data.TypeParams

class ImportExtractor {

    /**
     * Used only by the two header path helpers; the companion helpers compute packages with
     * buildPath instead.
     */
    private val templateClass: PaltaTemplateClass = PaltaTemplateClass()

    fun extractImports(
        targetPath: String,
        event: Event,
        defaultImports: List<ImportConstructor>,
        extractorPlugins: List<(targetPath: String, event: Event) -> List<ImportConstructor>>
    ): List<ImportConstructor> {

        // Plugins run in list order, and their results are concatenated before sorting, so plugin
        // order does not affect the final order.
        val pluginImports = extractorPlugins.flatMap { it(targetPath, event) }

        // sortedBy is stable, so sorting by className first and then by packagePath orders by
        // package with class as tie-breaker. toSet keeps first-occurrence order while dropping
        // entries that compare equal.
        return (defaultImports.asSequence() + pluginImports)
            .sortedBy { it.className }
            .sortedBy { it.packagePath }
            .toSet()
            .toList()
    }

    /**
     * Returns an empty list when headers is empty; otherwise it also adds PaltaHeader and, with
     * useProto, the base EventHeader proto class.
     */
    fun buildFullHeadersImports(
        targetPath: String,
        headers: List<Header>,
        useProto: Boolean
    ): List<ImportConstructor> {
        val paltaHeader = ImportConstructor(
            packagePath = "com.jalrenia.analytics.core", className = "PaltaHeader"
        )
        val protoHeader = ImportConstructor(
            packagePath = buildPathForProtoHeader("EventHeader", targetPath),
            className = "EventHeader"
        )
        // Each header yields two or three imports: the capitalised header class and its Holder
        // from the headers package, plus EventHeader<Name> from the proto package when useProto is
        // set.
        val headerImports = headers.flatMap { header ->
            val path = buildPathForHeader(header.name, targetPath)
            val headerName = header.name.capitalize()
            val holderName = headerName + "Holder"
            val headerProtoPath = buildPathForProtoHeader("EventHeader$headerName", targetPath)
            listOfNotNull(
                ImportConstructor(packagePath = path, className = headerName),
                ImportConstructor(packagePath = path, className = holderName),
                if (useProto) ImportConstructor(
                    packagePath = headerProtoPath, className = "EventHeader$headerName"
                ) else
                    null
            )
        }
        // The shared PaltaHeader and EventHeader imports are appended only when at least one
        // header exists.
        return if (headerImports.isNotEmpty()) {
            if (useProto) headerImports + paltaHeader + protoHeader else (headerImports + paltaHeader)
        } else {
            headerImports
        }
    }

    private fun buildPathForHeader(headerName: String, targetPath: String): String {
        // If targetPath has no "/events", substringBeforeLast returns the whole path, so the
        // headers folder is appended to it unchanged.
        val headerPath = targetPath.substringBeforeLast("/events") + "/events/headers/$headerName.kt"
        // Keeps only the second space-separated word of the text that buildPackage returns for
        // this path.
        return templateClass.buildPackage(headerPath, headerName).split(" ")[1]
    }

    private fun buildPathForProtoHeader(headerName: String, targetPath: String): String {
        // Unlike the headers path, no ".kt" suffix is appended before the package is built.
        val protoPath = targetPath.substringBeforeLast("/events") + "/events/proto/$headerName"
        return templateClass.buildPackage(protoPath, headerName).split(" ")[1]
    }

    companion object {
        /**
         * Covers only properties whose own type is custom; custom types nested in collections come
         * from collectionCustomTypePlugin.
         */
        val customTypePlugin: (targetPath: String, event: Event) -> List<ImportConstructor> =
            { _, event ->
                event.properties
                    .map { it.type }
                    .filterIsInstance<Type.Custom>()
                    .flatMap { extractCustomTypeImports(it) }
            }

        val collectionCustomTypePlugin:
                (targetPath: String, event: Event) -> List<ImportConstructor> = { _, event ->
            event.properties.map { it.type }
                .filterIsInstance<Type.Collection>()
                .map { it.genericType }
                .filterIsInstance<Type.Custom>()
                .flatMap { extractCustomTypeImports(it) }
        }

        val collectionJsonArrayPlugin:
                (targetPath: String, event: Event) -> List<ImportConstructor> = { _, event ->
            event.properties
                .map { it.type }
                .filterIsInstance<Type.Collection.List>()
                .map {
                    // One JSONArray entry is emitted per list-typed property, so repeats are
                    // expected here.
                    ImportConstructor("org.json", "JSONArray")
                }
        }

        val enumPlugin: (targetPath: String, event: Event) -> List<ImportConstructor> =
            { targetPath, event ->
                event.properties
                    .filter { it.type is Type.Enum }
                    .map {
                        // Relies on every enum-typed property carrying EnumParams; the cast throws
                        // ClassCastException otherwise.
                        val typeParams = (it.typeParams as TypeParams.EnumParams)
                        ImportConstructor(
                            packagePath = buildPathForEnum(typeParams.name, targetPath),
                            className = typeParams.name
                        )
                    }
            }

        val collectionEnumPlugin: (targetPath: String, event: Event) -> List<ImportConstructor> =
            { targetPath, event ->
                event.properties.filter { (it.type as? Type.Collection)?.genericType is Type.Enum }
                    .map {
                        val typeParams = (it.typeParams as TypeParams.EnumParams)
                        ImportConstructor(
                            packagePath = buildPathForEnum(typeParams.name, targetPath),
                            className = typeParams.name
                        )
                    }
            }

        val targetPlugin: (targetPath: String, event: Event) -> List<ImportConstructor> =
            { targetPath, event ->
                val path = buildPathForTarget(targetPath)
                if (event.targets.isNotEmpty()) {
                    listOf(ImportConstructor(packagePath = path, className = "Target"))
                } else {
                    listOf()
                }
            }

        val protoPlugin: (targetPath: String, event: Event) -> List<ImportConstructor> =
            { targetPath, event ->
                val path = buildPathForProto(targetPath, "EventPayload${event.name}")
                listOf(
                    ImportConstructor(
                        packagePath = path, className = "EventPayload${event.name}"
                    ), ImportConstructor(packagePath = path, className = "EventPayload"),
                    ImportConstructor(
                        packagePath = "com.google.protobuf",
                        className = "ByteString"
                    )
                )
            }

        /**
         * Ignores both arguments and returns the same single import for every event.
         */
        val stubProtoPlugin: (targetPath: String, event: Event) -> List<ImportConstructor> =
            { _, _ ->
                listOf(
                    ImportConstructor(
                        packagePath = "com.jalrenia.analytics.core",
                        className = "StubProtoEvent"
                    )
                )
            }

        internal fun extractCustomTypeImports(customType: Type.Custom): List<ImportConstructor> {
            // Timestamp needs two extra core imports, dateTimeFormatter and toFormat, besides its
            // own class; any other custom type yields only its own path and name.
            return if (customType == Type.Custom.Timestamp) {
                listOf(
                    ImportConstructor(
                        packagePath = customType.path,
                        className = customType.name
                    ),
                    ImportConstructor(
                        packagePath = "com.jalrenia.analytics.core", className = "dateTimeFormatter"
                    ),
                    ImportConstructor(
                        packagePath = "com.jalrenia.analytics.core", className = "toFormat"
                    )
                )
            } else {
                listOf(
                    ImportConstructor(
                        packagePath = customType.path, className = customType.name
                    )
                )
            }
        }

        internal fun buildPathForEnum(enumName: String, targetPath: String): String {
            val enumPath = targetPath.substringBeforeLast("/events") + "/events/enums/$enumName.kt"
            return buildPath(enumPath, enumName)
        }

        internal fun buildPathForTarget(targetPath: String): String {
            val enumPath = targetPath.substringBeforeLast("/events") + "/events/target/Target.kt"
            return buildPath(enumPath, "Target")
        }

        internal fun buildPathForProto(targetPath: String, className: String): String {
            val protoPath = targetPath.substringBeforeLast("/events") + "/events/proto/$className.kt"
            return buildPath(protoPath, className)
        }

        private fun buildPath(sourcePath: String, className: String): String {
            val containsJava = sourcePath.contains("java")
            val containsKotlin = sourcePath.contains("kotlin")
            // The source root is whichever of "java" / "kotlin" appears first in the path
            val sourceDir = if (containsJava && containsKotlin) {
                if (sourcePath.indexOf("java") < sourcePath.indexOf("kotlin")) "java" else "kotlin"
            } else if (containsKotlin) {
                "kotlin"
            } else {
                "java"
            }
            // Example: "app/src/main/kotlin/com/x/events/enums/Color.kt" with className "Color"
            // becomes "app.src.main.kotlin.com.x.events.enums.Color.kt", then
            // "com.x.events.enums.Color.kt" after "kotlin.", then "com.x.events.enums." before the
            // last "Color", and finally "com.x.events.enums".
            return sourcePath.replace("/", ".")
                .substringAfter("$sourceDir.")
                .substringBeforeLast(className)
                .substringBeforeLast(".")
        }
    }

}
