/*
 * Generates Kotlin source text, as strings, for the code that turns protobuf context messages into
 * data classes and back. generateContext handles one context. It gets a package line from
 * templateClass and derives the proto package from it. It then builds imports, constructor
 * parameters, fromProto assignments and builder setter calls for each property, and passes them
 * all to templateDataClass. generateMainContext builds a class with one field per sub-context and
 * converts each through that sub-context's own fromProto/toProto. generateContextParser emits
 * fixed method bodies that read and write the bytes of the root message.
 */
package com.jalrenia.plugins.eventscheme.generator

import com.jalrenia.plugins.eventscheme.parser.data.Context
import com.jalrenia.plugins.eventscheme.parser.data.Type
import com.jalrenia.plugins.eventscheme.parser.data.TypeParams
import com.jalrenia.plugins.eventscheme.shieldName
import com.jalrenia.plugins.eventscheme.templates.templateContextParser
import com.jalrenia.plugins.eventscheme.templates.templateDataClass
import com.jalrenia.plugins.eventscheme.toCamelCase
import org.gradle.configurationcache.extensions.capitalized

class ContextGeneratorImpl(
    private val templateClass: TemplateClass,
) : ContextGenerator {

    override fun generateContext(targetPath: String, context: Context): String {
        val classPackage = templateClass.buildPackage(targetPath, context.name)

        // Second word of the package line, without the trailing ".context" segment
        val protoPackage = classPackage.split(" ")[1].substringBeforeLast(".context")
        // A context named "user" produces the proto class name ContextUser, which the first import
        // takes from the proto subpackage.
        val protoName = "Context${context.name.capitalized()}"

        // Several properties can ask for the same import, such as BigDecimal or a shared enum, so
        // toSet removes duplicates and sorted gives the imports a stable order.
        val imports = listOf("import $protoPackage.proto.$protoName").plus(
            context.properties.mapNotNull {
                getImportFromProperty(protoPackage, it.type, it.typeParams)
            },
        ).toSet().sorted()
        val className = context.name
        val constructorList = context.properties
            .map {
                when {
                    // Every generated parameter is nullable and defaults to null, so the class can
                    // be built with any subset of properties. The cast throws ClassCastException
                    // if an enum property has no EnumParams.
                    it.type == Type.Enum ->
                        "val ${it.name.toCamelCase().shieldName()}: ${(it.typeParams as TypeParams.EnumParams).name}? = null"
                    // In the else branch, it.type is inserted by string templating, so the Type's
                    // string form becomes the declared Kotlin type.
                    it.type is Type.Collection && it.type.genericType == Type.Enum ->
                        "val ${it.name.toCamelCase().shieldName()}: List<${(it.typeParams as TypeParams.EnumParams).name}>? = null"
                    else ->
                        "val ${it.name.toCamelCase().shieldName()}: ${it.type}? = null"
                }
            }
        val contextDefinitionList = context.properties
            .map {
                val name = it.name.toCamelCase().shieldName()
                val className = if (it.type is Type.Enum) {
                    (it.typeParams as TypeParams.EnumParams).name.capitalized()
                } else name.capitalized()
                val convertValue = when (it.type) {
                    // Only plain enums get this conversion; the enum class's from() maps the raw
                    // proto value.
                    Type.Enum -> "?.let { $className.from(it) }"
                    else -> ""
                }
                // Repeated and map fields are read through the protobuf-java getters that carry a
                // List or Map suffix.
                val postfix = when (it.type) {
                    is Type.Collection.List -> "List"
                    is Type.Collection.Map -> "Map"
                    else -> ""
                }
                // Collections count as absent when empty, and singular fields when has…() is
                // false, so unset proto fields become null. For an Integer property whose shielded
                // camel name is age, the line is "age = proto.age.takeIf { proto.hasAge()
                // }?.toInt()".
                val takeIf = if (it.type is Type.Collection) {
                     "proto.${name}Count > 0"
                } else {
                    "proto.has${name.capitalized()}()"
                }
                // The collection cases must be tested before the plain Integer and Decimal cases.
                // Integers come back from proto longs, and decimals are parsed from strings,
                // mirroring what setter() writes. BigDecimal(it) throws on malformed text when the
                // generated code runs.
                val typeConversion = when {
                    it.type is Type.Collection && it.type.genericType is Type.Primitive.Integer ->
                        "?.map { it.toInt() }"
                    it.type is Type.Collection && it.type.genericType is Type.Custom.Decimal ->
                        "?.map { BigDecimal(it) }"
                    it.type is Type.Collection && it.type.genericType is Type.Enum ->
                        "?.map { ${(it.typeParams as TypeParams.EnumParams).name.capitalized()}.from(it) }"
                    it.type is Type.Primitive.Integer ->
                        "?.toInt()"
                    it.type is Type.Custom.Decimal ->
                        "?.let { BigDecimal(it) }"
                    else -> ""
                }
                "$name = proto.$name$postfix.takeIf { $takeIf }$convertValue$typeConversion"
            }
        // Each property becomes a null-guarded builder call; see setter().
        val setterList = context.properties
            .map { setter(context.name, it.name, it.type) }

        return templateDataClass(
            packageName = classPackage,
            imports = imports,
            className = className,
            constructorProperties = constructorList,
            definitionProperties = contextDefinitionList,
            protoName = protoName,
            setters = setterList,
        )
    }

    override fun generateMainContext(
        targetPath: String,
        className: String,
        contexts: List<Context>,
        contextProtoName: String,
    ): String {
        // "Context" is passed only so that the proto package can be derived, in the same way
        // generateContext derives it.
        val protoPackage = templateClass.buildPackage(targetPath, "Context")
            .split(" ")[1]
            .substringBeforeLast(".context")
        val protoName = "Context"

        val classPackage = templateClass.buildPackage(targetPath, className)

        // The alias keeps the proto class apart from the generated class. The setters below use
        // the label this@Context, which resolves only when className is Context.
        val imports = listOf(
            "import $protoPackage.proto.$protoName as ContextProto",
        )
        val constructorList = contexts
            .map {
                "val ${it.name.decapitalize()}: ${it.name.capitalized()}"
            }
        // Each sub-context is read from the same-named proto field through that class's fromProto,
        // with no null guard.
        val contextDefinitionList = contexts
            .map {
                "${it.name.decapitalize()} = ${it.name.capitalized()}.fromProto(proto.${it.name.decapitalize()})"
            }

        val setterList = contexts
            .map { "set${it.name.capitalized()}(this@Context.${it.name.decapitalize()}.toProto())" }

        return templateDataClass(
            packageName = classPackage,
            imports = imports,
            className = className,
            constructorProperties = constructorList,
            definitionProperties = contextDefinitionList,
            protoName = "ContextProto",
            setters = setterList,
        )
    }

    override fun generateContextParser(
        targetPath: String,
        contexts: List<Context>,
    ): String {
        // An empty byte array is not parsed; the generated code falls back to getDefaultContext().
        val fromByteArray = buildString {
            append("override fun fromByteArray(context: ByteArray): Context {").append('\n')
            append("\tval contextProto = if (context.isEmpty()) getDefaultContext() else ProtoContext.parseFrom(context)").append('\n')
            append("\treturn Context.fromProto(contextProto)").append('\n')
            append("}").append('\n')
        }

        val toByteArray = buildString {
            append("override fun toByteArray(value: Context): ByteArray {").append('\n')
            append("\treturn value.toProto().toByteArray()").append('\n')
            append("}").append('\n')
        }

        // The generated body uses applicationId, applicationVersion and Android's Build, which
        // must be in scope wherever templateContextParser places it.
        val defaultContext = buildString {
            append("private fun getDefaultContext(): ProtoContext {").append('\n')
            append("\tval application = ContextApplication.newBuilder()").append('\n')
            append("\t\t.setAppPlatform(\"Android\")").append('\n')
            append("\t\t.setAppId(applicationId)").append('\n')
            append("\t\t.setAppVersion(applicationVersion)").append('\n')
            append("\t\t.build()").append('\n')
            append("\tval device = ContextDevice.newBuilder()").append('\n')
            // The \$ escapes keep the template text for the generated code instead of
            // interpolating it now. A manufacturer of "Acme" and a model of "X1" give "acme-x1".
            append("\t\t.setDeviceModel(\"\${Build.MANUFACTURER}-\${Build.MODEL}\".lowercase())").append('\n')
            append("\t\t.setDeviceBrand(Build.BRAND)").append('\n')
            append("\t\t.build()").append('\n')
            append("\tval os = ContextOs.newBuilder()").append('\n')
            append("\t\t.setOsName(\"Android\")").append('\n')
            append("\t\t.setOsVersion(Build.VERSION.SDK_INT.toString())").append('\n')
            append("\t\t.build()").append('\n')
            append("\treturn ProtoContext.newBuilder()").append('\n')
            append("\t\t.setApplication(application)").append('\n')
            append("\t\t.setDevice(device)").append('\n')
            append("\t\t.setOs(os)").append('\n')
            append("\t\t.build()").append('\n')
            append("}").append('\n')
        }

        // The methods are emitted in this order.
        val methodList = listOf(
            fromByteArray,
            toByteArray,
            defaultContext,
        )

        val packageName = templateClass.buildPackage(targetPath, "SenderContextParser")

        return templateContextParser(
            packageName,
            methodList,
        )
    }

    private fun setter(className: String, propertyName: String, propertyType: Type): String {
        val postfix = if (propertyType == Type.Enum) {
            ".id"
        } else if (propertyType is Type.Collection && propertyType.genericType is Type.Primitive.Integer) {
            ".map { it.toLong() }"
        } else if (propertyType is Type.Collection && propertyType.genericType is Type.Custom.Decimal) {
            ".map { it.toString() }"
        } else if (propertyType is Type.Collection && propertyType.genericType is Type.Enum) {
            ".map { it.id }"
        } else if (propertyType is Type.Primitive.Integer) {
            ".toLong()"
        } else if (propertyType is Type.Custom.Decimal) {
            ".toString()"
        } else {
            ""
        }
        // Protobuf builders append repeated fields with addAll, merge map fields with putAll, and
        // assign singular fields with set.
        val prefix = when (propertyType) {
            is Type.Collection.List -> "addAll"
            is Type.Collection.Map -> "putAll"
            else -> "set"
        }
        // fixedName forms the builder method name. fixedPropertyName must match the shielded
        // constructor parameter declared in generateContext.
        val fixedName = propertyName.toCamelCase().capitalized()
        val fixedPropertyName = propertyName.toCamelCase().shieldName()
        return "this@$className.$fixedPropertyName?.let { $prefix$fixedName(it$postfix) }"
    }

    /**
     * Collections recurse on their generic type, so a List of decimals still imports BigDecimal.
     * Any other type returns null, and mapNotNull drops it.
     */
    private fun getImportFromProperty(
        packagePath: String,
        type: Type,
        typeParams: TypeParams?
    ): String? {
        return if (type == Type.Custom.Decimal) {
            "import java.math.BigDecimal"
        } else if (type == Type.Enum) {
            val params = typeParams as TypeParams.EnumParams
            "import $packagePath.enums.${params.name}"
        } else if (type is Type.Collection) {
            getImportFromProperty(packagePath, type.genericType, typeParams)
        } else null
    }
}
