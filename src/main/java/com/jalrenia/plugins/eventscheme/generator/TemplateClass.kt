package com.jalrenia.plugins.eventscheme.generator

import com.jalrenia.plugins.eventscheme.generator.constructors.ClassType
import com.jalrenia.plugins.eventscheme.generator.constructors.ConstructorParams
import com.jalrenia.plugins.eventscheme.generator.constructors.FunctionConstructor
import com.jalrenia.plugins.eventscheme.generator.constructors.PropertyConstructor
import com.jalrenia.plugins.eventscheme.parser.data.EnumVariant

/**
 * Each builder returns its piece of generated source as a String, so implementations only produce
 * text.
 */
interface TemplateClass {

    fun buildPackage(sourcePath: String, className: String): String

    fun buildImport(packageName: String, className: String): String

    /**
     * Callers that omit lineLength get 90, since Kotlin takes interface defaults from this
     * declaration.
     */
    fun buildDescription(descriptionText: String, constructorParams: List<ConstructorParams>, lineLength: Int = 90): String

    /**
     * The strictMode flag is passed here and to the FunctionConstructor overload of buildFunction.
     */
    fun buildConstructor(classType: ClassType, className: String, constructorParams: List<ConstructorParams>,
                         classParent: String, strictMode: Boolean): String

    fun buildEnumVariant(enumVariant: EnumVariant): String

    fun buildProperty(propertyConstructor: PropertyConstructor): String

    fun buildFunction(functionConstructor: FunctionConstructor, strictMode: Boolean): String

    /**
     * This overload takes the override flag, name, parameter pairs, return type and body directly,
     * with no FunctionConstructor.
     */
    fun buildFunction(isOverride: Boolean, name: String, params: List<Pair<String, String>>, returnType: String, body: String): String
}
