/*
 * Generates Kotlin source text for context data classes and a byte-array parser around generated
 * protobuf context messages. Package lines come from the injected TemplateClass, and whole files
 * come from the templateDataClass and templateContextParser functions. This class only builds the
 * property, mapping and setter strings passed to them. Each per-context class reads proto fields
 * through has-checks and writes them back through null-guarded setters. The main class holds one
 * property per context and converts each through that context's fromProto and toProto.
 */
package com.jalrenia.plugins.eventscheme.generator

import com.jalrenia.plugins.eventscheme.parser.data.Context
import com.jalrenia.plugins.eventscheme.toCamelCase
import com.jalrenia.plugins.eventscheme.shieldName
import com.jalrenia.plugins.eventscheme.templates.templateContextParser
import com.jalrenia.plugins.eventscheme.templates.templateDataClass

import org.gradle.configurationcache.extensions.capitalized

internal class ContextGeneratorImpl(
	private val templateClass: TemplateClass
) : ContextGenerator {
	override fun generateContext(targetPath: String, context: Context): String {
		val packageString = templateClass.buildPackage(targetPath, context.name)

		// Takes the second space-separated token and cuts it at the last ".context". For example,
		// "package com.a.context" gives "com.a". If ".context" is absent, the whole token is kept.
		val protoPackagePath = packageString.split(" ")[1].substringBeforeLast(".context")

		// Capitalizes the context name, so "device" yields "ContextDevice", the same naming used
		// by the parser's default context.
		val protoName = "Context${context.name.capitalized()}"

		return templateDataClass(
			packageString,
			imports = listOf(
				"import $protoPackagePath.proto.$protoName"
			),
			context.name,
			properties = context.properties.map {
				"val ${it.name.toCamelCase().shieldName()}: ${it.type}? = null"
			},
			setProperties = context.properties.map {
				// The data name is shielded, but the proto accessor uses the unshielded camel
				// name, so both must agree apart from shielding.
				val propertyName = it.name.toCamelCase().shieldName()
				// Used to emit has<Name>() so that a proto field that was never set maps to null
				// rather than the proto default.
				val protoPropertyName = it.name.toCamelCase().capitalized()

				"$propertyName = proto.${it.name.toCamelCase()}.takeIf { proto.has$protoPropertyName() }"
			},
			protoName,

			context.properties.map {
				// Emits one null-guarded builder call per property, in declaration order.
				setter(context.name, it.name)
			}
		)
	}

	override fun generateMainContext(targetPath: String, className: String, contexts: List<Context>, contextProtoName: String): String {
		// This package is only used to derive the proto import path; the emitted class is placed
		// by className instead.
		val packageString = templateClass.buildPackage(targetPath, "Context")

		val protoPackagePath = packageString.split(" ")[1].substringBeforeLast(".context")

		// The import aliases the generated proto Context as ContextProto, so that it does not
		// clash with the data class name.
		val protoName = "Context"

		return templateDataClass(
			packageString = templateClass.buildPackage(targetPath, className),
			imports = listOf(
				"import $protoPackagePath.proto.$protoName as ContextProto"
			),
			className,
			properties = contexts.map { "val ${it.name.decapitalize()}: ${it.name.capitalized()}" },
			setProperties = contexts.map { "${it.name.decapitalize()} = ${it.name.capitalized()}.fromProto(proto.${it.name.decapitalize()})" },
			protoDataClass = "ContextProto",

			contexts.map {
				"set${it.name.capitalized()}(this@Context.${it.name.decapitalize()}.toProto())"
			}
		)
	}

	override fun generateContextParser(targetPath: String, contexts: List<Context>): String {
		val fromByteValues = buildString {
			append("""override fun fromByteArray(context: ByteArray): Context {""").append('\n')
			// Empty input is not parsed; a default context built from build and device information
			// is returned instead.
			append("""	val contextProto = if (context.isEmpty()) getDefaultContext() else ProtoContext.parseFrom(context)""").append('\n')
			append("""	return Context.fromProto(contextProto)""").append('\n')

			append("""}""").append('\n')
		}
		val toByteValues = buildString {
			append("""override fun toByteArray(value: Context): ByteArray {""").append('\n')
			append("""	return value.toProto().toByteArray()""").append('\n')
			append("""}""").append('\n')
		}

		val defaultContext = buildString {
			append("""private fun getDefaultContext(): ProtoContext {""").append('\n')
			append("""	val application = ContextApplication.newBuilder()""").append('\n')
			append("""		.setAppPlatform("Android")""").append('\n')
			append("""		.setAppId(BuildConfig.APPLICATION_ID)""").append('\n')
			append("""		.setAppVersion(BuildConfig.VERSION_NAME)""").append('\n')
			append("""		.build()""").append('\n')
			append("""	val device = ContextDevice.newBuilder()""").append('\n')
			// ${'$'} keeps the interpolation in the generated code, so manufacturer and model are
			// joined and lowercased at run time.
			append("""		.setDeviceModel("${'$'}{Build.MANUFACTURER}-${'$'}{Build.MODEL}".lowercase())""").append('\n')
			append("""		.setDeviceBrand(Build.BRAND)""").append('\n')
			append("""		.build()""").append('\n')
			append("""	val os = ContextOs.newBuilder()""").append('\n')
			append("""		.setOsName("Android")""").append('\n')
			append("""		.setOsVersion(Build.VERSION.SDK_INT.toString())""").append('\n')
			append("""		.build()""").append('\n')
			append("""	return ProtoContext.newBuilder()""").append('\n')
			append("""		.setApplication(application)""").append('\n')
			append("""		.setDevice(device)""").append('\n')
			append("""		.setOs(os)""").append('\n')
			append("""		.build()""").append('\n')
			append("""}""").append('\n')
		}

		// The fragments are emitted in the order fromByteArray, toByteArray, then the
		// default-context helper.
		return templateContextParser(
			packageString = templateClass.buildPackage(targetPath, "SenderContextParser"),
			body = listOf(
				fromByteValues,
				toByteValues,
				defaultContext
			)
		)
	}

	private fun setter(className: String, propertyName: String): String {
		val protoPropertyName = propertyName.toCamelCase().capitalized()
		val dataPropertyName = propertyName.toCamelCase().shieldName()

		return "this@$className.$dataPropertyName?.let { set$protoPropertyName(it) }"
	}
}
