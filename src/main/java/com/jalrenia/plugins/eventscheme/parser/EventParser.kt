/*
 * Reads event definitions from YAML into Event objects. parseEvents loads the document and passes
 * each entry of the top-level event map to parseEvent. parseEvent reads the id, category,
 * platforms, description, tags, deprecation flag and nested extra fields, and hands the properties
 * map to a PropertyParser.
 */
package com.jalrenia.plugins.eventscheme.parser

import com.jalrenia.plugins.eventscheme.getMap
import com.jalrenia.plugins.eventscheme.getBoolean
import com.jalrenia.plugins.eventscheme.getInt
import com.jalrenia.plugins.eventscheme.getList
import com.jalrenia.plugins.eventscheme.getString
import com.jalrenia.plugins.eventscheme.parser.data.Event
import com.jalrenia.plugins.eventscheme.parser.data.Platform
import org.yaml.snakeyaml.LoaderOptions
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.constructor.SafeConstructor
import java.io.InputStreamReader
import java.util.Locale

internal class EventParser {

    private val propertyParser = PropertyParser()

    fun parseEvents(reader: InputStreamReader): List<Event> {
        // Loads the document the same way as EnumParser, so an empty document gives no events.
        val yaml = Yaml(SafeConstructor(LoaderOptions())).load<Map<String, Any>?>(reader)
        return yaml?.let {
            it.getMap(KEY_EVENTS).map { (eventName, eventParams) ->
                parseEvent(eventName, eventParams as Map<String, Any>)
            }
        } ?: emptyList()
    }

    fun parseEvent(eventName: String, eventParams: Map<String, Any>): Event {
        val eventId = eventParams.getInt(KEY_ID)
        val eventCategory = eventParams.getString(KEY_CATEGORY).lowercase(Locale.getDefault())
        val platformsList =
            parsePlatforms(eventParams.getList(KEY_PLATFORMS))
        val properties = propertyParser.parseProperties(eventParams.getMap(KEY_PROPERTIES))
        val eventDescription = eventParams.getString(KEY_DESCRIPTION)
        val tags = eventParams.getList<String>(KEY_TAGS)
        // The flag is read with false passed as the default.
        val isDeprecated = eventParams.getBoolean(KEY_DEPRECATED, false)
        val eventExtra = eventParams.getMap(KEY_EXTRA)
        // The legacy name and target come from the nested extra map, not from the event's top
        // level.
        val legacyName = eventExtra.getString(KEY_LEGACY_NAME)
        val target = eventExtra.getList<String>(KEY_TARGET)
        // Event receives target before legacyName, the reverse of the order in which they are
        // read.
        return Event(
            eventId,
            eventName,
            eventCategory,
            eventDescription,
            platformsList,
            properties,
            tags,
            isDeprecated,
            target,
            legacyName
        )
    }

    fun parsePlatforms(platforms: List<String>): List<Platform> {
        // Duplicates among the parsed platforms are dropped, and toSet keeps them in
        // first-occurrence order.
        return platforms.map { Platform.parse(it) }.toSet().toList()
    }

    companion object {
        const val KEY_ID = "id"
        const val KEY_EVENTS = "event"
        const val KEY_CATEGORY = "category"
        const val KEY_PLATFORMS = "platforms"
        const val KEY_PROPERTIES = "properties"
        const val KEY_DESCRIPTION = "description"
        const val KEY_LIST = "is_repeated"
        const val KEY_MAP = "is_map"
        const val KEY_TYPE = "type"
        const val KEY_TAGS = "tags"
        const val KEY_DEPRECATED = "is_deprecated"
        const val KEY_EXTRA = "extra"
        const val KEY_TARGET = "target"
        const val KEY_LEGACY_NAME = "legacy_name"
    }
}
