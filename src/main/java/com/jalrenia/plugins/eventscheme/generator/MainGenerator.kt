/*
 * Turns parsed scheme data (contexts, enums, targets, events and headers) into Kotlin source files
 * under a given directory. Each public method renders text through one of the generator objects
 * and writes it to a file made by createFile, which first creates the subdirectory and an empty
 * .kt file. Events are kept only if they target Android and, in strict mode, only if they are not
 * deprecated, before classes or factories are built from them. The methods share no mutable state,
 * and each call overwrites any file with the same name.
 */
package com.jalrenia.plugins.eventscheme.generator

import com.jalrenia.plugins.eventscheme.parser.data.Context
import com.jalrenia.plugins.eventscheme.parser.data.Enum
import com.jalrenia.plugins.eventscheme.parser.data.Event
import com.jalrenia.plugins.eventscheme.parser.data.Header
import com.jalrenia.plugins.eventscheme.parser.data.Platform
import java.io.File
import java.util.Locale
import org.gradle.configurationcache.extensions.capitalized

internal class MainGenerator {

    /**
     * This one template instance is handed to all five generators below, so every generated file
     * is rendered from the same template.
     */
    private val templateClass: TemplateClass = PaltaTemplateClass()

    private val contextGenerator: ContextGenerator = ContextGeneratorImpl(templateClass)
    private val classGenerator: EventGenerator = EventGeneratorImpl(templateClass)
    private val enumGenerator: EnumGenerator = EnumGeneratorImpl(templateClass)
    private val factoryGenerator: FactoryGenerator = FactoryGeneratorImpl(templateClass)
    private val headerGenerator: HeaderGenerator = HeaderGeneratorImpl(templateClass)

    /**
     * Генерации контекстов ивентов
     */
    fun generateContext(eventDir: File, prefix: String = "", contexts: List<Context>) {
        // Each context gets its own file named from the prefix plus the capitalized context name;
        // prefix "App" with context "user" gives context/AppUser.kt.
        for (context in contexts) {
            val contextFile = createFile(eventDir, "context", prefix + context.name.capitalized())
            val generatedContext = contextGenerator.generateContext(contextFile.path, context, prefix)
            contextFile.writeText(generatedContext)
        }

        run {
            // The aggregate file is written after the per-context files, using the prefix plus
            // "Context", for example AppContext.kt.
            val contextFile = createFile(eventDir, "context", prefix + "Context")
            val generatedContext = contextGenerator.generateMainContext(contextFile.path, "Context", prefix, contexts, "Context")
            contextFile.writeText(generatedContext)
        }

        run {
            // The parser file name ignores the prefix, so it is always
            // context/SenderContextParser.kt.
            val parserFile = createFile(eventDir, "context", "SenderContextParser")
            val generatedParser = contextGenerator.generateContextParser(parserFile.path, prefix, contexts)
            parserFile.writeText(generatedParser)
        }
    }

    /**
     * Генерация enum-классов
     */
    fun generateEnums(eventsDir: File, enums: List<Enum>) {
        for (e in enums) {
            // Enum files use the enum name exactly as given, with no prefix or capitalization.
            val eventEnum = createFile(eventsDir, "enums", e.name)
            val stringEventEnum = enumGenerator.generateEnum(eventEnum.path, e)
            eventEnum.writeText(stringEventEnum)
        }
    }

    fun generateTarget(eventsDir: File, targets: List<String>) {
        // All targets go into one file, target/Target.kt, which is rendered by the enum generator.
        val eventTarget = createFile(eventsDir, "target", "Target")
        val stringEventEnum = enumGenerator.generateTargets(eventTarget.path, targets)
        eventTarget.writeText(stringEventEnum)
    }

    /**
     * Гереация классов ивентов
     */
    fun generateEvents(
        eventsDir: File,
        events: List<Event>,
        headers: List<Header>,
        strictMode: Boolean,
        useProto: Boolean
    ) {
        // Non-Android events are always dropped, and deprecated events are dropped only when
        // strictMode is true.
        for (event in events
            .filterAndroidPlatform()
            .filterDeprecated(strictMode)
        ) {
            // The category becomes the subdirectory, and an empty category places the class file
            // directly in eventsDir.
            val eventClass = createFile(eventsDir, event.category, event.name)
            // An event receives every header that shares at least one tag with it, so a header or
            // event with no tags matches nothing.
            val eventHeaders = headers.filter { header ->
                header.tags.any { it in event.tags }
            }
            val stringEventClass = classGenerator.generateEvent(eventClass.path, event, eventHeaders, strictMode, useProto)
            eventClass.writeText(stringEventClass)
        }
    }

    /**
     * Генерация фабрика эвентов
     */
    fun generateFactory(eventsDir: File, events: List<Event>, strictMode: Boolean) {
        // With no Android events, no factory files are written. If all Android events are removed
        // as deprecated, the two main factory files are still written with an empty category list.
        if (events.filterAndroidPlatform().isEmpty()) {
            return
        }

        val typeDir = "factories"
        val categoryMap = events
            .filterAndroidPlatform()
            .filterDeprecated(strictMode)
            .groupBy { it.category }
            // Events without a category get no factory: it would take the main factory's name.
            .filterKeys { it.isNotEmpty() }

        // A category such as "profile" yields factories/ProfileEventFactory.kt and
        // factories/ProfileEventFactoryImpl.kt.
        for ((category, eventList) in categoryMap) {
            val fabric =
                createFile(eventsDir, typeDir, category.capitalize(Locale.getDefault()) + "EventFactory")
            val groupedEventCategory =
                eventList
                    .map { Pair(createFile(eventsDir, it.category, it.name).path, it) }

            run {
                val stringFabrics = factoryGenerator.generateFactoryInterface(
                    fabric.path,
                    category,
                    groupedEventCategory,
                    strictMode
                )
                fabric.writeText(stringFabrics)
            }

            run {
                val fabricImplementation =
                    createFile(eventsDir, typeDir, category.capitalize(Locale.getDefault()) + "EventFactoryImpl")
                val stringFabricsImplementation =
                    factoryGenerator.generateFactoryImplementation(
                        fabricImplementation.path,
                        category,
                        groupedEventCategory,
                        strictMode
                    )
                fabricImplementation.writeText(stringFabricsImplementation)
            }
        }

        run {
            // The main interface and PaltaEventFactory below both receive the same category keys
            // that produced the per-category factories.
            val mainFabric = createFile(eventsDir, typeDir, "EventFactory")
            val stringMainFabrics = factoryGenerator.generateMainFactoryInterface(
                mainFabric.path,
                categoryMap.keys.toList()
            )
            mainFabric.writeText(stringMainFabrics)
        }

        run {
            val mainFabricImplementation = createFile(eventsDir, typeDir, "PaltaEventFactory")
            val stringMainFabricsImplementation = factoryGenerator.generateMainFactoryImplementation(
                mainFabricImplementation.path,
                categoryMap.keys.toList()
            )
            mainFabricImplementation.writeText(stringMainFabricsImplementation)
        }
    }

    /**
     * Генерация Хедеров
     */
    fun generateHeaders(eventsDir: File, headers: List<Header>, featureProto: Boolean) {
        val typeDir = "headers"
        // Each header yields two files, Name.kt and NameHolder.kt, and both are rendered with the
        // same featureProto flag.
        headers.forEach { header ->
            run {
                val headerFile = createFile(eventsDir, typeDir, header.name)
                val stringHeaderFile = headerGenerator.generateHeader(headerFile.path, header, featureProto)
                headerFile.writeText(stringHeaderFile)
            }

            run {
                val headerHolderFile = createFile(eventsDir, typeDir, header.name + "Holder")
                val stringHeaderHolderFile =
                    headerGenerator.generateHeaderHolder(headerHolderFile.path, header, featureProto)
                headerHolderFile.writeText(stringHeaderHolderFile)
            }
        }
    }

    private fun List<Event>.filterAndroidPlatform() =
        this.filter { event ->
            Platform.ANDROID in event.platforms
        }

    /**
     * When strictMode is false, this keeps every event.
     */
    private fun List<Event>.filterDeprecated(strictMode: Boolean) =
        this.filter { event ->
            !strictMode || !event.isDeprecated
        }

    /**
     * mkdirs and createNewFile leave existing directories and files as they are, so writers
     * replace content only through writeText. An empty subDir writes straight into parentDir.
     */
    private fun createFile(parentDir: File, subDir: String, fileName: String): File {
        val dir = if (subDir.isNotEmpty()) {
            File(parentDir, subDir).apply {
                mkdirs()
            }
        } else {
            parentDir
        }
        return File(dir, fileName.plus(".kt"))
            .apply {
                createNewFile()
            }
    }
}
