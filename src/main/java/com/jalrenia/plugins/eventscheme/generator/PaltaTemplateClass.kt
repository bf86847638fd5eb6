/*
 * Produces Kotlin source text for event-scheme classes: package and import lines, KDoc blocks,
 * class or enum headers with constructor parameters, enum entries, properties and functions. Each
 * method returns a self-contained string fragment, indented with tabs and ending in a newline,
 * which the caller joins in order; the class keeps no state between calls. Constructor and
 * function parameter types both go through getTypeProperty, which reads enum names from the
 * parameter's TypeParams. strictMode decides whether nullable parameters also get a null default.
 */
package com.jalrenia.plugins.eventscheme.generator

import com.jalrenia.plugins.eventscheme.generator.constructors.ClassType
import com.jalrenia.plugins.eventscheme.generator.constructors.ConstructorParams
import com.jalrenia.plugins.eventscheme.generator.constructors.FunctionConstructor
import com.jalrenia.plugins.eventscheme.generator.constructors.PropertyConstructor
import com.jalrenia.plugins.eventscheme.parser.data.EnumVariant
import com.jalrenia.plugins.eventscheme.parser.data.Type
import com.jalrenia.plugins.eventscheme.parser.data.TypeParams

class PaltaTemplateClass : TemplateClass {

    companion object {
        private const val JAVA_SOURCE_DIR = "java"
        private const val KOTLIN_SOURCE_DIR = "kotlin"
    }

    override fun buildPackage(sourcePath: String, className: String): String {
        // Both checks are plain substring matches, so any path segment containing "java" or
        // "kotlin" counts, not only a folder with exactly that name.
        val isJavaDirectory = sourcePath.contains(JAVA_SOURCE_DIR)
        val isKotlinDirectory = sourcePath.contains(KOTLIN_SOURCE_DIR)
        // When both names occur, the earlier one wins: for "src/main/java/com/x/kotlin/A" the
        // folder is "java".
        val folderName = if (isJavaDirectory && isKotlinDirectory) {
            val indexJava = sourcePath.indexOf(JAVA_SOURCE_DIR)
            val indexKotlin = sourcePath.indexOf(KOTLIN_SOURCE_DIR)
            if (indexJava < indexKotlin) JAVA_SOURCE_DIR else KOTLIN_SOURCE_DIR
        } else if (isKotlinDirectory) {
            KOTLIN_SOURCE_DIR
        } else {
            // The default source set is Java directory
            JAVA_SOURCE_DIR
        }
        // Example: "src/main/java/com/app/events/Events" with className "Events" becomes
        // "src.main.java.com.app.events.Events", then "com.app.events.Events", then
        // "com.app.events.", then "com.app.events". If "$folderName." is absent, substringAfter
        // keeps the whole dotted path.
        val classPackageName = sourcePath
            .replace("/", ".")
            .substringAfter("$folderName.")
            .substringBeforeLast(className)
            .substringBeforeLast(".")
        return "package $classPackageName"
    }

    override fun buildImport(packageName: String, className: String): String {
        return "import $packageName.$className"
    }

    override fun buildDescription(descriptionText: String, constructorParams: List<ConstructorParams>, lineLength: Int): String {
        if (descriptionText.isBlank()) {
            return ""
        }
        // Because this local shadows the argument with Int.MAX_VALUE, splitTextByLength never
        // wraps here, and each text only breaks where it already contains newlines.
        val lineLength = Int.MAX_VALUE
        return buildString {
            append("/**\n")

            // Description
            append(splitTextByLength(descriptionText, lineLength).lines().map { " * $it" }.joinToString("\n") {it}).append('\n')

            // Params description
            constructorParams.forEach {
                // Parameters with an empty description are left out of the KDoc, and each included
                // one is written as "@param formattedName (name) description".
                if (it.description.isNotEmpty()) {
                    append(splitTextByLength("@param ${it.formattedName} (${it.name}) ${it.description}", lineLength).lines().map { " * $it" }.joinToString("\n") {it}).append('\n')
                }
            }

            append(" */").append('\n')
        }
    }

    private fun splitTextByLength(value: String, lineLength: Int): String {
        return buildString {
            val currentLine = StringBuilder()
            val originalList = value.replace("*/", " ").replace("/**", " ").split(" ")
            originalList.forEachIndexed { index, newWord ->
                if (currentLine.length + newWord.length < lineLength) {
                    currentLine.append(" " + newWord)
                    if (originalList.lastIndex == index) {
                        // Save in case that it's the end of the list
                        append(currentLine.trim()).append('\n')
                        currentLine.clear()
                    }
                } else {
                    append(currentLine.trim()).append('\n')
                    currentLine.clear()
                    if (originalList.lastIndex == index) {
                        // In case of emergency length because it's bigger and is the last item of the list
                        append(newWord.trim()).append('\n')
                        currentLine.clear()
                    }
                }
            }
        }.trim()
    }

    override fun buildConstructor(
        classType: ClassType,
        className: String,
        constructorParams: List<ConstructorParams>,
        classParent: String,
        strictMode: Boolean
    ): String {
        return buildString {
            val type = when (classType) {
                ClassType.CLASS -> "class"
                ClassType.INTERFACE -> "interface"
                ClassType.OBJECT -> "object"
                ClassType.ENUM -> "enum class"
            }
            // Enum classes keep non-null parameters. Other types get nullable parameters, with a
            // "= null" default unless strictMode is on.
            val strictModeEnd = if (classType is ClassType.ENUM) "" else if (!strictMode) "? = null" else "?"
            append("$type $className")
            // A blank or whitespace-only classParent leaves out the supertype clause.
            val constructorEnd = if (classParent.trim().isEmpty()) " {" else " : $classParent {"
            if (constructorParams.isEmpty()) {
                append(constructorEnd).append('\n')
            } else {
                append("(").append('\n')
                constructorParams.forEach {
                    val paramType = getTypeProperty(it)
                    // Every parameter line ends with a comma, and Kotlin accepts a trailing comma
                    // before ")".
                    append("\t${it.visibleModifier}val ${it.formattedName}: $paramType$strictModeEnd,").append('\n')
                }
                append(")$constructorEnd").append('\n')
            }
        }
    }

    override fun buildEnumVariant(enumVariant: EnumVariant): String {
        // Each entry passes its id as a constructor argument, so the enum header needs a matching
        // constructor parameter to compile.
        return "\t${enumVariant.name}(${enumVariant.id}),"
    }

    override fun buildProperty(propertyConstructor: PropertyConstructor): String {
        return buildString {
            val overrideText = if (propertyConstructor.isOverride) "override " else ""
            append("\t$overrideText${propertyConstructor.visibleModifier}val ")
                .append("${propertyConstructor.name}: ${propertyConstructor.type}")
            if (propertyConstructor.initializer.isNotEmpty()) {
                append(" = ${propertyConstructor.initializer}")
            }
            append('\n')
        }
    }

    override fun buildFunction(
        functionConstructor: FunctionConstructor,
        strictMode: Boolean
    ): String {
        return buildString {
            val functionParams = buildString {
                if (functionConstructor.params.isEmpty()) {
                    // trim() on the empty builder does nothing, so a function without parameters
                    // renders as "name()".
                    trim()
                } else {
                    // Override functions drop the "= null" default even in non-strict mode,
                    // because Kotlin does not allow overriding functions to declare default
                    // values.
                    val strictModeEnd = if (!strictMode) {
                        if (functionConstructor.isOverride) "?" else "? = null"
                    } else "?"
                    append('\n')
                    functionConstructor.params.forEach {
                        val type = getTypeProperty(it)
                        append("\t\t${it.formattedName}: $type$strictModeEnd,").append('\n')
                    }
                    append("\t")
                }
            }
            val endFunction = if (functionConstructor.returnType.trim().isEmpty()) ("") else {": ${functionConstructor.returnType}"}
            val body = if (functionConstructor.body.isNotEmpty()) " = ${functionConstructor.body}" else ""
            val overrideText = if (functionConstructor.isOverride) "override " else ""

            // Description with indentation
            val functionDescription = functionConstructor.description.lines().joinToString("\n") { "\t$it" }
            append(functionDescription).append(overrideText).append("fun ${functionConstructor.name}($functionParams)$endFunction$body").append("\n")
        }
    }

    override fun buildFunction(
        isOverride: Boolean,
        name: String,
        params: List<Pair<String, String>>,
        returnType: String,
        body: String
    ): String {
        return buildString {
            val functionParams = buildString {
                if (params.isEmpty()) {
                    trim()
                } else {
                    append('\n')
                    params.forEach {
                        val type = it.second
                        append("\t\t${it.first}: $type,").append('\n')
                    }
                    append("\t")
                }
            }
            val endFunction = if (returnType.trim().isEmpty()) ("") else {": $returnType"}
            // Unlike the other overload, which always uses "=", a body starting with "{" is
            // emitted as a block body and any other body as an expression body.
            val functionBody = if (body.isEmpty()) {
                ""
            } else {
                if (body.startsWith("{")) {
                    " $body"
                } else {
                    " = $body"
                }
            }
            val overrideText = if (isOverride) {
                "override "
            } else {
                ""
            }
            append(overrideText).append("fun $name($functionParams)$endFunction$functionBody").append('\n')
        }
    }

    /**
     * A List of enums becomes List<EnumName>, and any other collection of enums becomes
     * Map<String, EnumName>. A plain enum becomes its name, and every other type uses Type's
     * toString. For enum types, typeParams must be EnumParams, or the cast throws.
     */
    private fun getTypeProperty(property: ConstructorParams): String {
        return if (property.type is Type.Collection && property.type.genericType == Type.Enum) {
            val enumType = (property.typeParams as TypeParams.EnumParams).name
            if (property.type is Type.Collection.List) "List<$enumType>" else "Map<String, $enumType>"
        } else if (property.type == Type.Enum) {
            (property.typeParams as TypeParams.EnumParams).name
        } else {
            property.type.toString()
        }
    }

}
