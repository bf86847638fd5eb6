/*
 * Turns a YAML document into YamlEvent records. The public parseEvent loads the stream, parseYaml
 * takes the map under the top-level "event" key, and the private parseEvent overload reads each
 * entry's category, platforms, properties and description. Properties pass through parseProperties
 * and parseType, which choose between Primitive and Custom types and wrap repeated ones in
 * Collection. Input whose shape differs from the expected maps, lists and strings fails with a
 * cast exception instead of being skipped.
 */
package com.jalrenia.plugins.eventscheme.parser

import com.jalrenia.plugins.eventscheme.parser.data.Platform
import com.jalrenia.plugins.eventscheme.parser.data.Property
import com.jalrenia.plugins.eventscheme.parser.data.Type
import com.jalrenia.plugins.eventscheme.parser.data.YamlEvent
import java.io.InputStreamReader
import org.yaml.snakeyaml.LoaderOptions
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.constructor.SafeConstructor

class YamlEventParserImpl : YamlEventParser {
    override fun parseEvent(reader: InputStreamReader): List<YamlEvent> {
        // SafeConstructor builds only standard YAML values such as maps, lists and scalars, which
        // the casts below rely on.
        val yaml = Yaml(SafeConstructor(LoaderOptions()))
        val loadedObject: Map<String, Any>? = yaml.load(reader)

        // An empty document loads as null and gives an empty list.
        return loadedObject?.let { parseYaml(it) } ?: emptyList()
    }

    private fun parseYaml(maps: Map<String, Any>): List<YamlEvent> {
        // A missing "event" key yields no events; each key under it becomes one event name.
        val event: Map<String, Any> = maps["event"]?.let { it as Map<String, Any> } ?: emptyMap()

        return event.map {
            parseEvent(it)
        }
    }

    private fun parseEvent(eventMap: Map.Entry<String, Any>): YamlEvent {
        val eventParams: Map<String, Any> = eventMap.value as Map<String, Any>
        val eventName: String = eventMap.key
        val eventCategory: String = eventParams.getOrDefault("category", "") as String
        val eventPlatforms: List<Platform> = parsePlatforms(
            eventParams["platforms"]?.let { it as List<String> } ?: emptyList(),
        )
        val eventProperties: List<Property> = parseProperties(
            eventParams["properties"]?.let { it as Map<String, Any> } ?: emptyMap(),
        )

        val eventDescription: String = eventParams["description"]?.let { it as String } ?: ""

        return YamlEvent(
            name = eventName,
            category = eventCategory.lowercase(),
            description = eventDescription,
            platforms = eventPlatforms,
            properties = eventProperties,
        )
    }

    private fun parsePlatforms(platforms: List<String>): List<Platform> {
        return platforms.map { Platform.parse(it) }
    }

    private fun parseProperties(properties: Map<String, Any>): List<Property> {
        return properties.entries.map {
            val propertiesItem = (it.value as Map<String, Any>)

            // is_repeated is optional, and any value that is not a Boolean counts as false.
            val isList: Boolean = propertiesItem["is_repeated"] as? Boolean ?: false

            // type is required: a missing value fails this cast.
            val type = parseType(propertiesItem["type"] as String)

            Property(
                name = it.key,
                type = if (isList) Type.Collection(type) else type,
                description = propertiesItem["description"] as? String ?: "",
            )
        }
    }

    private fun parseType(type: String): Type =
        if (Type.Primitive.typeList.contains(type.lowercase())) {
            Type.Primitive.parse(type)
        } else {
            Type.Custom.parse(type)
        }
}
