/*
 * Turns a parsed Enum, or a list of target strings, into Kotlin enum source text by joining pieces
 * from the injected TemplateClass with hand-written lines in a StringBuilder. generateEnum writes
 * the package, a description and a constructor taking a Long id. It then writes one entry per
 * property in ascending id order, followed by a companion lookup from Long to entry.
 * generateTargets writes a Target enum with a String parameter and one entry per target in sorted
 * order. Neither method keeps state between calls, so the layout comes only from the order of the
 * appends.
 */
package com.jalrenia.plugins.eventscheme.generator

import com.jalrenia.plugins.eventscheme.generator.constructors.ClassType
import com.jalrenia.plugins.eventscheme.generator.constructors.ConstructorParams
import com.jalrenia.plugins.eventscheme.generator.constructors.VisibleModifier
import com.jalrenia.plugins.eventscheme.parser.data.Enum
import com.jalrenia.plugins.eventscheme.parser.data.Type
import com.jalrenia.plugins.eventscheme.parser.data.TypeParams

class EnumGeneratorImpl(
    private val templateClass: TemplateClass
) : EnumGenerator {

    override fun generateEnum(targetPath: String, enum: Enum): String {
        val stringBuilder = StringBuilder()


        stringBuilder.append(templateClass.buildPackage(targetPath, enum.name))
        stringBuilder.appendLine()
        stringBuilder.appendLine()
        stringBuilder.appendLine()
        stringBuilder.append(
                templateClass.buildDescription(enum.description, emptyList())
        )

        stringBuilder.append(
                templateClass.buildConstructor(
                        classType = ClassType.ENUM,
                        className = enum.name,
                        constructorParams = listOf(
                                ConstructorParams(
                                        visibleModifier = VisibleModifier.DEFAULT,
                                        name = "id",
                                        formattedName = "id",
                                        type = Type.Primitive.Long,
                                        typeParams = TypeParams.EmptyParams,
                                        description = ""
                                )
                        ),
                        classParent = "",
                        strictMode = true
                )
        )

        // Entries are sorted by id so the output order does not depend on parse order. Each
        // description line gets a tab prefix, and trimEnd drops the bare tab left behind by a
        // trailing newline.
        enum.properties.sortedBy { it.id }
            .forEachIndexed { trackedIndex, variant ->
                stringBuilder.append(
                        templateClass.buildDescription(variant.description, emptyList())
                                .lines()
                                .map { "\t$it" }
                                .joinToString("\n") { it }
                                .trimEnd()
                )
                stringBuilder.appendLine()
                // The last sorted entry ends with a semicolon to close the entry list before the
                // companion object, and the rest end with commas; for properties with ids 3 and 1,
                // the id-1 entry gets a comma and the id-3 entry a semicolon.
                stringBuilder.append("\t${variant.name}(${variant.id})${if (trackedIndex == enum.properties.lastIndex) ";" else ","}")
                stringBuilder.appendLine()
                stringBuilder.appendLine()
            }
        stringBuilder.appendLine("\tcompanion object {")
        stringBuilder.appendLine("\t\tfun from(value: Long): ${enum.name} {")
        stringBuilder.appendLine("\t\t\treturn when (value) {")
        enum.properties.sortedBy { it.id }.forEach {
            stringBuilder.appendLine("\t\t\t\t${it.id}L -> ${it.name}")
        }
        // Unknown values fall back to UNDEFINED, so the generated code expects an entry with that
        // name among the properties.
        stringBuilder.appendLine(
                "\t\t\t\telse -> UNDEFINED"
        )
        stringBuilder.appendLine("\t\t\t}")
        stringBuilder.appendLine("\t\t}")
        stringBuilder.appendLine("\t}")
        stringBuilder.appendLine()
        stringBuilder.appendLine("}")

        return stringBuilder.toString()
    }

    override fun generateTargets(targetPath: String, targets: List<String>): String {
        val stringBuilder = StringBuilder()

        stringBuilder.append(templateClass.buildPackage(targetPath, "Target"))
        stringBuilder.appendLine()
        stringBuilder.appendLine()
        stringBuilder.appendLine()
        stringBuilder.append(
                templateClass.buildConstructor(
                        classType = ClassType.ENUM,
                        className = "Target",
                        constructorParams = listOf(
                                ConstructorParams(
                                        visibleModifier = VisibleModifier.DEFAULT,
                                        name = "target",
                                        formattedName = "target",
                                        type = Type.Primitive.String,
                                        typeParams = TypeParams.EmptyParams,
                                        description = ""
                                )
                        ),
                        classParent = "",
                        strictMode = true
                )
        )

        // Targets sort as plain strings, so "android" comes before "ios", and each gets an empty
        // description block indented like the enum entries.
        targets.sortedBy { it }
            .forEach { target ->
                stringBuilder.append(
                        templateClass.buildDescription("", emptyList())
                                .lines()
                                .map { "\t$it" }
                                .joinToString("\n") { it }
                                .trimEnd()
                )
                stringBuilder.appendLine()
                // The entry name is the uppercased target and the argument is its original text,
                // so "web" becomes WEB("web"). Every entry, including the last, ends with a comma,
                // and targets that match after uppercasing would give the same entry name.
                stringBuilder.appendLine("\t${target.uppercase()}(\"$target\"),")
            }
        stringBuilder.appendLine("}")
        return stringBuilder.toString()
    }
}
