/*
 * Turns parsed context definitions into Kotlin source text: one data class per context, a
 * top-level class that holds them all, and a parser that converts between that class and bytes.
 * Each generator gets a package line from templateClass, derives the proto package from it, builds
 * imports, field declarations, fromProto assignments and toProto setter calls as strings, then
 * passes them to a template function. For each property, mapField, buildFieldMap and setter must
 * produce matching names and conversions. Integers are read as Int and written as Long, and
 * decimals are read as BigDecimal and written as String.
 */
package com.jalrenia.plugins.eventscheme.generator

import com.jalrenia.plugins.eventscheme.shieldName
import com.jalrenia.plugins.eventscheme.toCamelCase
import com.jalrenia.plugins.eventscheme.parser.data.Context
import com.jalrenia.plugins.eventscheme.parser.data.Property
import com.jalrenia.plugins.eventscheme.parser.data.Type
import com.jalrenia.plugins.eventscheme.parser.data.TypeParams
import com.jalrenia.plugins.eventscheme.templates.templateContextParser
import com.jalrenia.plugins.eventscheme.templates.templateDataClass
import org.gradle.configurationcache.extensions.capitalized

class ContextGeneratorImpl(private val templateClass: TemplateClass) : ContextGenerator {
    override fun generateContext(
        targetPath: String,
        context: Context,
        prefix: String
    ): String {
        // capitalized only upper-cases the first character, so prefix "sender" and context
        // "device" give "SenderDevice".
        val className = prefix.capitalized() + context.name.capitalized()
        val packageString = templateClass.buildPackage(targetPath, className)

        // The package name is the second word of the generated "package ..." line
        val protoPackage = packageString
            .split(" ")[1]
            .substringBeforeLast(".context")
        // For context "device" this is "ContextDevice", the proto message imported from the
        // ".proto" subpackage.
        val protoName = "Context" + context.name.capitalized()

        // Properties that need no import yield null and are dropped; collection types are resolved
        // by their element type.
        val additionalImports = context.properties.mapNotNull {
            getImportFromProperty(protoPackage, it.type, it.typeParams)
        }
        // The set removes duplicates, so two decimal properties produce one BigDecimal import, and
        // sorting keeps the import order stable between runs.
        val imports = (listOf("import $protoPackage.proto.$protoName") + additionalImports)
            .toSet()
            .sorted()
        // fields, constructorFields and setters are each built from context.properties in the same
        // order.
        val fields = context.properties.map { mapField(it) }

        val constructorFields = context.properties.map { buildFieldMap(it) }
        val setters = context.properties.map {
            setter(className, it.name, it.type)
        }

        return templateDataClass(
            packageString = packageString,
            imports = imports,
            className = className,
            fields = fields,
            buildDataClass = constructorFields,
            protoName = protoName,
            protoSetters = setters
        )
    }

    /**
     * Builds one "name = expression" argument of fromProto. A list of integers named "ids" (left
     * unchanged by toCamelCase and shieldName) becomes "ids = proto.idsList.takeIf {
     * proto.idsCount > 0 }?.map { it.toInt() }", so an empty repeated field maps to null rather
     * than to an empty list.
     */
    private fun buildFieldMap(property: Property): String {
        val propertyName = property.name.toCamelCase().shieldName()
        val propertyType = property.type
        val propertyClass =
            if (propertyType is Type.Enum) (property.typeParams as TypeParams.EnumParams).name.capitalized() else propertyName.capitalized()
        val mapEnum = if (propertyType == Type.Enum) "?.let { $propertyClass.from(it) }" else ""
        val listClass =
            if (propertyType is Type.Collection.List) "List" else if (propertyType is Type.Collection.Map) "Map" else ""
        // A collection is treated as set when its count is above zero; any other field uses its
        // has-check.
        val getter =
            if (property.type is Type.Collection) "proto.${propertyName}Count > 0" else "proto.has${propertyName.capitalized()}()"
        // For maps only the values are converted and the keys pass through unchanged; every
        // conversion follows "?." because takeIf may already have produced null.
        val mapNumber = if (propertyType is Type.Collection && propertyType.genericType is Type.Primitive.Integer) {
            if (propertyType is Type.Collection.Map) "?.mapValues { it.value.toInt() }" else "?.map { it.toInt() }"
        } else if (propertyType is Type.Collection && propertyType.genericType is Type.Custom.Decimal) {
            if (propertyType is Type.Collection.Map) "?.mapValues { BigDecimal(it.value) }" else "?.map { BigDecimal(it) }"
        } else if (propertyType is Type.Collection && propertyType.genericType is Type.Enum) {
            val typedPropertyClass = (property.typeParams as TypeParams.EnumParams).name.capitalized()
            if (propertyType is Type.Collection.Map) "?.mapValues { $typedPropertyClass.from(it.value) }" else "?.map { $typedPropertyClass.from(it) }"
        } else if (propertyType is Type.Primitive.Integer) {
            "?.toInt()"
        } else if (propertyType is Type.Custom.Decimal) {
            "?.let { BigDecimal(it) }"
        } else {
            ""
        }
        return "$propertyName = proto.$propertyName$listClass.takeIf { $getter }$mapEnum$mapNumber"
    }

    /**
     * Every declaration is nullable with a null default, so fromProto can leave out any field
     * whose proto value is absent.
     */
    private fun mapField(property: Property): String {
        val type = property.type
        return when {
            type == Type.Enum -> {
                val enumName = (property.typeParams as TypeParams.EnumParams).name
                "val ${property.name.toCamelCase().shieldName()}: $enumName? = null"
            }

            // Enum collections take their element name from typeParams; maps are always declared
            // with String keys.
            type is Type.Collection && type.genericType == Type.Enum -> {
                val enumName = (property.typeParams as TypeParams.EnumParams).name
                val collection = if (type is Type.Collection.Map) "Map<String, $enumName>" else "List<$enumName>"
                "val ${property.name.toCamelCase().shieldName()}: $collection? = null"
            }

            else -> "val ${property.name.toCamelCase().shieldName()}: ${property.type}? = null"
        }
    }

    /**
     * The proto package comes from the package for prefix + "Context", but the generated class
     * lives in the package built for className.
     */
    override fun generateMainContext(
        targetPath: String,
        className: String,
        prefix: String,
        contexts: List<Context>,
        contextProtoName: String
    ): String {
        val packageString = templateClass.buildPackage(targetPath, prefix + "Context")

        val protoPackage = packageString
            .split(" ")[1]
            .substringBeforeLast(".context")
        val protoName = "Context"
        val dataPackage = templateClass.buildPackage(targetPath, className)

        // The alias matches the protoName "ContextProto" that is passed to the template below.
        val imports = listOf("import $protoPackage.proto.$protoName as ContextProto")
        // Each field is typed with the class generateContext produces for that context, prefix
        // plus the capitalized context name.
        val fields = contexts.map { "val ${it.name.decapitalize()}: $prefix${it.name.capitalized()}" }
        // Each nested context is converted with its own toProto and stored through the matching
        // proto setter.
        val setters = contexts.map {
            "set${it.name.capitalized()}(this@${prefix}Context.${it.name.decapitalize()}.toProto())"
        }

        return templateDataClass(
            packageString = dataPackage,
            imports = imports,
            className = prefix + className,
            fields = fields,
            buildDataClass = contexts.map { "${it.name.decapitalize()} = $prefix${it.name.capitalized()}.fromProto(proto.${it.name.decapitalize()})" },
            protoName = "ContextProto",
            protoSetters = setters
        )
    }

    /**
     * The parser class is always named SenderContextParser, and the three functions are inserted
     * as text in this order.
     */
    override fun generateContextParser(
        targetPath: String,
        prefix: String,
        contexts: List<Context>
    ): String {
        val contextClassName = prefix + "Context"
        val funcFromBA =
            buildString {
                appendLine("override fun fromByteArray(context: ByteArray): $contextClassName {")
                // An empty byte array yields a default context built on the device instead of a
                // parse result.
                appendLine("\tval contextProto = if (context.isEmpty()) getDefaultContext() else ProtoContext.parseFrom(context)")
                appendLine("\treturn $contextClassName.fromProto(contextProto)")
                appendLine("}")
            }
        val funcToBA = buildString {
            appendLine("override fun toByteArray(value: $contextClassName): ByteArray {")
            appendLine("\treturn value.toProto().toByteArray()")
            appendLine("}")
        }
        // The default context reads applicationId and applicationVersion, so the generated parser
        // must provide those names.
        val defaultContext = buildString {
            appendLine("private fun getDefaultContext(): ProtoContext {")
            appendLine("\tval application = ContextApplication.newBuilder()")
            appendLine("\t\t.setAppPlatform(\"Android\")")
            appendLine("\t\t.setAppId(applicationId)")
            appendLine("\t\t.setAppVersion(applicationVersion)")
            appendLine("\t\t.build()")
            appendLine("\tval device = ContextDevice.newBuilder()")
            // The escaped dollar signs leave the template in the generated code, so the value is
            // built at run time; manufacturer "Acme" and model "X1" give "acme-x1".
            appendLine("\t\t.setDeviceModel(\"\${Build.MANUFACTURER}-\${Build.MODEL}\".lowercase())")
            appendLine("\t\t.setDeviceBrand(Build.BRAND)")
            appendLine("\t\t.build()")
            appendLine("\tval os = ContextOs.newBuilder()")
            appendLine("\t\t.setOsName(\"Android\")")
            appendLine("\t\t.setOsVersion(Build.VERSION.SDK_INT.toString())")
            appendLine("\t\t.build()")
            appendLine("\treturn ProtoContext.newBuilder()")
            appendLine("\t\t.setApplication(application)")
            appendLine("\t\t.setDevice(device)")
            appendLine("\t\t.setOs(os)")
            appendLine("\t\t.build()")
            appendLine("}")
        }
        val packageString = templateClass.buildPackage(targetPath, "SenderContextParser")

        return templateContextParser(
            packageString = packageString,
            prefix = prefix,
            functions = listOf(funcFromBA, funcToBA, defaultContext)
        )
    }

    private fun setter(className: String, propertyName: String, propertyType: Type): String {
        val protoProperty = propertyName.toCamelCase().capitalized()
        val dataProperty = propertyName.toCamelCase().shieldName()
        // A single enum is written as its id, and enum collections map each value to its id.
        val enumPostfix = if (propertyType == Type.Enum) ".id" else ""
        val mapNumber =
            if (propertyType is Type.Collection && propertyType.genericType is Type.Primitive.Integer) {
                if (propertyType is Type.Collection.Map) ".mapValues { it.value.toLong() }" else ".map { it.toLong() }"
            } else if (propertyType is Type.Collection && propertyType.genericType is Type.Custom.Decimal) {
                if (propertyType is Type.Collection.Map) ".mapValues { it.value.toString() }" else ".map { it.toString() }"
            } else if (propertyType is Type.Collection && propertyType.genericType is Type.Enum) {
                if (propertyType is Type.Collection.Map) ".mapValues { it.value.id }" else ".map { it.id }"
            } else if (propertyType is Type.Primitive.Integer) {
                ".toLong()"
            } else if (propertyType is Type.Custom.Decimal) {
                ".toString()"
            } else {
                ""
            }
        // Repeated fields are appended and map fields are merged instead of being set.
        val setter =
            if (propertyType is Type.Collection.List) "addAll" else if (propertyType is Type.Collection.Map) "putAll" else "set"
        return "this@$className.$dataProperty?.let { $setter$protoProperty(it$enumPostfix$mapNumber) }"
    }

    /**
     * Returns the import line one property needs, or null. Collections recurse into their element
     * type with the same typeParams, so a list of an enum imports that enum from the ".enums"
     * subpackage.
     */
    private fun getImportFromProperty(
        packagePath: String,
        type: Type,
        typeParams: TypeParams?,
    ): String? = when {
        type == Type.Custom.Decimal -> "import java.math.BigDecimal"
        type == Type.Enum -> {
            val enumName = (typeParams as TypeParams.EnumParams).name
            "import $packagePath.enums.$enumName"
        }

        type is Type.Collection -> getImportFromProperty(packagePath, type.genericType, typeParams)
        else -> null
    }
}
