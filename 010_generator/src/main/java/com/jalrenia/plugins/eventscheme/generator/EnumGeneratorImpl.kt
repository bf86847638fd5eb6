/*
 * Renders Kotlin enum source text, either from a parsed enum or from a list of target strings.
 * Each method builds one string in a fixed order: the package line from TemplateClass, two blank
 * lines, a doc block, a constructor header with a single parameter, one constant per entry, and a
 * closing brace. TemplateClass supplies the package, doc and constructor fragments. This class
 * only orders them and formats the constants.
 */
package com.jalrenia.plugins.eventscheme.generator

import com.jalrenia.plugins.eventscheme.generator.constructors.ClassType
import com.jalrenia.plugins.eventscheme.generator.constructors.ConstructorParams
import com.jalrenia.plugins.eventscheme.generator.constructors.VisibleModifier
import com.jalrenia.plugins.eventscheme.parser.data.Enum
import com.jalrenia.plugins.eventscheme.parser.data.Type
import com.jalrenia.plugins.eventscheme.parser.data.TypeParams
import java.util.Locale

class EnumGeneratorImpl(private val templateClass: TemplateClass) : EnumGenerator {
    override fun generateEnum(targetPath: String, enum: Enum): String = buildString {
        append(templateClass.buildPackage(targetPath, enum.name)).append('\n')
        append('\n')
        append('\n')

        append(templateClass.buildDescription(enum.description, emptyList()))

        append(
            templateClass.buildConstructor(
                classType = ClassType.ENUM,
                className = enum.name,
                constructorParamsList = listOf(
                    ConstructorParams(
                        visibleModifier = VisibleModifier.DEFAULT,
                        paramName = "id",
                        constructorParam = "id",
                        type = Type.Primitive.Integer,
                        typeParams = TypeParams.EmptyParams,
                        description = ""
                    )
                ),
                blockCode = "",
                multiline = true
            )
        )

        // Constants are sorted by id in ascending order, so the output does not depend on input
        // order. For example, a property CLICK with id 3 is written as a tab, then CLICK(3) with a
        // trailing comma.
        enum.properties.sortedBy { it.id }.forEach {
            // Every line of the doc block gets a tab. If the block ends with a newline, lines()
            // yields a final empty string that would become a lone tab, and trimEnd drops it
            // before one newline is appended.
            templateClass.buildDescription(it.description, emptyList())
                .lines().map { "\t" + it }
                .joinToString(separator = "\n") { it }.trimEnd()
                .let { append(it).append('\n') }
            append("\t" + it.name + '(' + it.id + "),").append('\n')
            // Leaves a blank line after each enum constant. The target list below does not do
            // this.
            append('\n')
        }

        append("}").append('\n')
    }

    /**
     * Builds a fixed enum named Target with a String value. Targets are sorted in natural,
     * case-sensitive String order, and repeated targets are not removed.
     */
    override fun generateTargets(targetPath: String, targets: List<String>): String = buildString {
        append(templateClass.buildPackage(targetPath, "Target")).append('\n')
        append('\n')
        append('\n')

        append(
            templateClass.buildConstructor(
                classType = ClassType.ENUM,
                className = "Target",
                constructorParamsList = listOf(
                    ConstructorParams(
                        visibleModifier = VisibleModifier.DEFAULT,
                        paramName = "target",
                        constructorParam = "target",
                        type = Type.Primitive.String,
                        typeParams = TypeParams.EmptyParams,
                        description = ""
                    )
                ),
                blockCode = "",
                multiline = true
            )
        )

        targets.sortedBy { it }.forEach {
            // Asks for a doc block with empty text, then indents and trims it the same way as in
            // generateEnum.
            templateClass.buildDescription("", emptyList())
                .lines().map { "\t" + it }
                .joinToString(separator = "\n") { it }.trimEnd()
                .let { append(it).append('\n') }
            // The constant name is the target uppercased the same way in every locale, and the
            // original spelling stays as the value, e.g. web becomes WEB("web").
            append("""	${it.uppercase(Locale.ROOT)}("$it"),""").append('\n')
        }

        append("}").append('\n')
    }
}
