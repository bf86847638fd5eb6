/*
 * Turns a `ClassConstructor` into Kotlin source text: the package line, imports, a KDoc block, a
 * primary constructor and body properties, in that order. The class description is word-wrapped
 * into the KDoc, followed by `@param` lines for described parameters. Parameter names are
 * snake_case converted with `toCamelCase`, while property names and initializers are inserted
 * verbatim.
 */
package com.jalrenia.plugins.eventscheme.generator

/**
 * Example: "src/main/java/com/a/events/Login" with "Login" becomes
 * "src.main.java.com.a.events.Login", then "com.a.events.Login", then "com.a.events.", giving
 * "package com.a.events".
 */
fun buildPackage(packageName: String, className: String) =
    "package " + packageName.replace("/", ".").substringAfterLast("java.")
        .substringBeforeLast(className)
        .substringBeforeLast(".")

internal fun buildClass(constructor: ClassConstructor): String {
    val classString = StringBuilder()
    classString.apply {
        // `classPackage` is appended as a whole line, so it must already include the `package`
        // keyword, as `buildPackage` returns.
        append(constructor.classPackage)
        appendLine()
        appendLine()
        appendLine()
        constructor.imports.forEach {
            append("import ${it.path}.${it.className}")
            appendLine()
        }
    }

    classString.appendLine()
    // The fold starts with a newline so each parameter gets its own line; every parameter, the
    // last included, ends with a comma.
    var constructorParams = constructor.constructorParams.fold(StringBuilder().appendLine()) { acc, it ->
        val paramsName = it.name.toCamelCase()
        acc.apply {
            append("\t${it.visibleModifier} val $paramsName: ${it.type},")
            appendLine()
        }
    }.toString()

    // With no parameters the string is just a newline; trimming yields "ClassName()".
    if (constructor.constructorParams.isEmpty()) {
        constructorParams = constructorParams.trim()
    }

    val description = StringBuilder()
    description.apply {
        append("/**")
        appendLine()
        val temp = StringBuilder()
        val classDescription = constructor.classDescription.split(" ")
        // Wraps the description into comment lines of roughly 90 characters
        classDescription.forEachIndexed { index, it ->
            if (temp.toString().length >= 90) {
                description.apply {
                    append(" * $temp")
                    appendLine()
                }

                temp.clear()
                // If the flushing word is also the last word, it is written alone on its own line.
                if (classDescription.lastIndex == index) {
                    description.apply {
                        append(" * $it")
                        appendLine()
                        temp.clear()
                    }
                } else {
                    temp.append(" $it")
                }
            } else {
                // Each word carries a leading space, so every wrapped line begins " *  ".
                temp.append(" $it")
                if (classDescription.lastIndex == index) {
                    description.apply {
                        append(" * $temp")
                        appendLine()
                        temp.clear()
                    }
                }
            }
        }

        constructor.constructorParams.forEach {
            // Parameters with an empty description are left out of the KDoc but still appear in
            // the constructor.
            if (it.description.isNotEmpty()) {
                append(" * @param ${it.name.toCamelCase()}\n *\t\t\t${it.description}")
                appendLine()
            }
        }
        append("*/")
        appendLine()
    }

    val descriptionClean = description.trimEnd()
    classString.append(descriptionClean)
    classString.appendLine()
    classString.append("class ${constructor.className}($constructorParams): ${constructor.classParent} {")
    classString.appendLine()
    classString.appendLine()
    constructor.properties.forEach {
        val isOverride = if (it.isOverride) "override " else ""
        classString.append("\t$isOverride${it.visibleModifier} val ${it.name}: ${it.type} = ${it.initializer}")

        classString.appendLine()
        classString.appendLine()
    }
    classString.append("}")
    classString.appendLine()
    return classString.toString()
}

/**
 * Example: "user_id" splits into "user" and "id", joins as "UserId" and becomes "userId"; an empty
 * segment from a doubled underscore adds nothing.
 */
internal fun String.toCamelCase(): String =
    split('_').joinToString("") { segment ->
        segment.getOrNull(0)?.toUpperCase()?.plus(segment.substring(1)) ?: ""
    }.decapitalize()
