/*
 * Builds Kotlin source text for event factories: one interface and one implementation per
 * category, plus a top-level EventFactory interface and an object that implements it with one
 * property per category. Each public method fills a StringBuilder in a fixed order: package line,
 * blank lines, imports, the header from templateClass.buildConstructor, the members, then a
 * closing brace. The two per-category methods share extractImports and convertEventToFunction with
 * the same strictMode filter, so the implementation overrides exactly the functions the interface
 * declares. All formatting of declarations is delegated to the injected TemplateClass.
 */
package com.jalrenia.plugins.eventscheme.generator

import com.jalrenia.plugins.eventscheme.shieldName
import com.jalrenia.plugins.eventscheme.toCamelCase
import com.jalrenia.plugins.eventscheme.generator.constructors.ClassType
import com.jalrenia.plugins.eventscheme.generator.constructors.ConstructorParams
import com.jalrenia.plugins.eventscheme.generator.constructors.FunctionConstructor
import com.jalrenia.plugins.eventscheme.generator.constructors.ImportConstructor
import com.jalrenia.plugins.eventscheme.generator.constructors.PropertyConstructor
import com.jalrenia.plugins.eventscheme.generator.constructors.VisibleModifier
import com.jalrenia.plugins.eventscheme.parser.data.Event
import com.jalrenia.plugins.eventscheme.parser.data.Property
import com.jalrenia.plugins.eventscheme.parser.data.Type
import com.jalrenia.plugins.eventscheme.parser.data.TypeParams
import java.util.Locale

internal class FactoryGeneratorImpl(private val templateClass: TemplateClass) : FactoryGenerator {

	override fun generateFactoryInterface(
		targetPath: String,
		category: String,
		events: List<Pair<String, Event>>,
		strictMode: Boolean,
	): String {
		val builder = StringBuilder()
		// The category is capitalized with the JVM default locale, so "user" gives
		// "UserEventFactory"; the implementation and the main factory build the same name the same
		// way and must stay in step with this line.
		val className = "${category.capitalize(Locale.getDefault())}EventFactory"
		val imports = extractImports(strictMode, targetPath, events)
		val functions = events.mapNotNull { entity ->
			val event = entity.second
			// In strict mode deprecated events are dropped entirely; otherwise they are kept and
			// get a @Deprecated annotation in the loop below.
			if (event.isDeprecated && strictMode) null else convertEventToFunction(event, true)
		}

		// Start the interface
		builder.appendLine(templateClass.buildPackage(targetPath, className))
		builder.appendLine()
		// Import what is needed
		builder.appendLine()
		for (imp in imports) {
			builder.appendLine(templateClass.buildImport(imp.packagePath, imp.className))
		}
		if (imports.isNotEmpty()) {
			builder.appendLine()
		}
		// Build interface and events functions
		builder.appendLine(templateClass.buildConstructor(ClassType.INTERFACE, className, emptyList(), "", strictMode))
		for (function in functions) {
			// The annotation is written only in the interface, so the overriding functions in the
			// implementation carry none of their own.
			if (function.isDeprecated) {
				val deprecatedMessage = "This event is marked as deprecated in eventScheme"
				builder.appendLine("\t@Deprecated(\"$deprecatedMessage\")")
			}
			builder.appendLine(templateClass.buildFunction(function, strictMode))
		}
		builder.appendLine("}")
		return builder.toString()
	}

	override fun generateFactoryImplementation(
		targetPath: String,
		category: String,
		events: List<Pair<String, Event>>,
		strictMode: Boolean,
	): String {
		val builder = StringBuilder()
		val className = "${category.capitalize(Locale.getDefault())}EventFactoryImpl"
		val interfaceName = "${category.capitalize(Locale.getDefault())}EventFactory"
		val imports = extractImports(strictMode, targetPath, events)
		// Uses the same strictMode filter as the interface so that every generated override has a
		// matching abstract function.
		val functions = events.map { it.second }
			.mapNotNull { event ->
				if (strictMode && event.isDeprecated) null else convertEventToFunction(event, false)
			}

		// Start the class
		builder.appendLine(templateClass.buildPackage(targetPath, className))
		builder.appendLine()
		// Import what is needed
		builder.appendLine()
		for (imp in imports) {
			builder.appendLine(templateClass.buildImport(imp.packagePath, imp.className))
		}
		if (imports.isNotEmpty()) {
			builder.appendLine()
		}
		// Build class and events functions
		builder.appendLine(
			templateClass.buildConstructor(ClassType.CLASS, className, emptyList(), interfaceName, strictMode)
		)
		for (function in functions) {
			builder.appendLine(templateClass.buildFunction(function, strictMode))
		}
		builder.appendLine("}")
		return builder.toString()
	}

	override fun generateMainFactoryInterface(targetPath: String, categories: List<String>): String {
		val builder = StringBuilder()
		val className = "EventFactory"

		// Start the interface
		builder.appendLine(templateClass.buildPackage(targetPath, className))
		builder.appendLine()
		builder.appendLine()
		// Build interface and category properties
		builder.appendLine(templateClass.buildConstructor(ClassType.INTERFACE, className, emptyList(), "", true))
		for (category in categories) {
			builder.appendLine(
				templateClass.buildProperty(
					PropertyConstructor(
						isOverride = false,
						visibleModifier = VisibleModifier.DEFAULT,
						name = category,
						type = "${category.capitalize(Locale.getDefault())}EventFactory",
						initializer = ""
					)
				)
			)
		}
		builder.appendLine("}")
		return builder.toString()
	}

	override fun generateMainFactoryImplementation(targetPath: String, categories: List<String>): String {
		val builder = StringBuilder()
		// The object implements the interface by the literal "EventFactory" passed below, which
		// has to match the name generated by generateMainFactoryInterface.
		val className = "PaltaEventFactory"
		// Each category becomes an overriding property initialized with its implementation, so
		// "user" yields a property of type UserEventFactory created by UserEventFactoryImpl().
		val properties = categories.map { category ->
			PropertyConstructor(
				isOverride = true,
				visibleModifier = VisibleModifier.DEFAULT,
				name = category,
				type = "${category.capitalize(Locale.getDefault())}EventFactory",
				initializer = "${category.capitalize(Locale.getDefault())}EventFactoryImpl()"
			)
		}

		// Start the object
		builder.appendLine(templateClass.buildPackage(targetPath, className))
		builder.appendLine()
		builder.appendLine()
		// Build object and category properties
		builder.appendLine(
			templateClass.buildConstructor(ClassType.OBJECT, className, emptyList(), "EventFactory", true)
		)
		for (property in properties) {
			builder.appendLine(templateClass.buildProperty(property))
		}
		builder.appendLine("}")
		return builder.toString()
	}

	private fun extractImports(
		strictMode: Boolean,
		targetPath: String,
		events: List<Pair<String, Event>>,
	): List<ImportConstructor> {
		// Deprecated events are excluded in strict mode here as well, so their property types add
		// no imports for functions that are never generated.
		val allEvents = events.map { it.second }.filter { !strictMode || !it.isDeprecated }
		val allProperties = allEvents.flatMap { it.properties }
		val eventImports = events
			.filter { !strictMode || !it.second.isDeprecated }
			.map { eventPair ->
				val eventPackage = templateClass.buildPackage(eventPair.first, eventPair.second.name).split(" ")[1]
				ImportConstructor(eventPackage, eventPair.second.name)
			}
			.toList()
		val customTypeImports = allProperties.asSequence()
			.map { it.type }
			.filterIsInstance<Type.Custom>()
			.map { ImportConstructor(it.path, it.name) }
			.toList()
		val collectionImports = events.filter { !strictMode || !it.second.isDeprecated }.flatMap { entity ->
			val event = entity.second
			event.properties
				.filter { it.type is Type.Collection }
				.filter {
					((it.type as Type.Collection).genericType is Type.Enum) || (it.type.genericType is Type.Custom)
				}
				.map {
					val genericType = (it.type as Type.Collection).genericType
					if (genericType is Type.Enum) {
						val eventPackage =
							templateClass.buildPackage(entity.first, event.name).split(" ")[1].substringBefore(event.category) + "enums"
						ImportConstructor(eventPackage, (it.typeParams as TypeParams.EnumParams).name)
					} else {
						genericType as Type.Custom
						ImportConstructor(genericType.path, genericType.name)
					}
				}
				.toList()
		}
		val enumImports = extractEnumImports(targetPath, allProperties)
		// All import groups are merged and sorted, and toSet followed by toList drops entries that
		// are equal under ImportConstructor's equality while keeping the sorted order of first
		// occurrence.
		return eventImports
			.plus(customTypeImports)
			.plus(enumImports)
			.plus(collectionImports)
			.sortedBy {
				// Normalize "java" and "kotlin" paths that usually goes into imports
				it.packagePath.replace("java.", "a.").replace("kotlin.", "b.")
			}
			.sortedBy { it.packagePath }
			.toSet()
			.toList()
	}

	/**
	 * Derives the enum package from the target directory: "src/main/kotlin/com/app/events/user"
	 * becomes "src.main.kotlin.com.app.events.user", then "com.app.events.user" after "kotlin.",
	 * is unchanged by the absent "java.", is cut to "com.app." before the last "events", and ends
	 * as "com.app.events.enums".
	 */
	private fun extractEnumImports(targetPath: String, allProperties: List<Property>): List<ImportConstructor> {
		return allProperties
			.filter { it.type == Type.Enum }
			.map { property ->
				val packageString = targetPath
					.replace("/", ".")
					.substringAfter("kotlin.")
					.substringAfter("java.")
					.substringBeforeLast("events")
					.let {
						// Strips a leading dot that remains when nothing precedes the cut prefix,
						// so the import does not start with ".".
						if (it.startsWith(".")) it.substringAfter(".")
						else it
					} + "events.enums"
				ImportConstructor(packageString, (property.typeParams as TypeParams.EnumParams).name)
			}
	}

	/**
	 * Interface functions get an empty body; implementation functions get a body that calls the
	 * event constructor with named arguments, one "name = name," per line indented by two tabs and
	 * the closing parenthesis by one tab, or just "Event()" when there are no properties.
	 */
	private fun convertEventToFunction(event: Event, isInterface: Boolean): FunctionConstructor {
		val body = if (isInterface) {
			""
		} else {
			// Get params
			val params = propertyToConstructorParams(event.properties)
			StringBuilder().apply {
				append("${event.name}(")
				if (params.isNotEmpty()) {
					appendLine()
				}
				for (param in params) {
					val paramName = param.name.toCamelCase().shieldName()
					appendLine("\t\t$paramName = $paramName,")
				}
				if (params.isNotEmpty()) {
					append("\t")
				}
				append(")")
			}.toString()
		}

		// Parameter names are formatted with the same toCamelCase and shieldName calls as the
		// body, so each named argument in the body refers to a matching function parameter.
		val constructorParams = event.properties.map {
			ConstructorParams(
				visibleModifier = VisibleModifier.PRIVATE,
				name = it.name,
				formattedName = it.name.toCamelCase().shieldName(),
				type = it.type,
				typeParams = it.typeParams,
				description = it.description
			)
		}
		val functionDescription = templateClass.buildDescription(
			descriptionText = event.description,
			constructorParams = constructorParams
		)
		// The function name is the event name decapitalized and the return type is the event name
		// itself, so an event "Login" gives login(...): Login.
		return FunctionConstructor(
			isOverride = !isInterface,
			name = event.name.decapitalize(Locale.getDefault()),
			returnType = event.name,
			params = constructorParams,
			body = body,
			description = functionDescription,
			isDeprecated = event.isDeprecated
		)
	}

	/**
	 * Only used to build the implementation body, where just the formatted names are read; the
	 * visibility and type fields do not affect the emitted call.
	 */
	private fun propertyToConstructorParams(properties: List<Property>): List<ConstructorParams> {
		return properties.map {
			ConstructorParams(
				visibleModifier = VisibleModifier.DEFAULT,
				name = it.name,
				formattedName = it.name.toCamelCase().shieldName(),
				type = it.type,
				description = it.description,
				typeParams = it.typeParams
			)
		}
	}
}
