/*
 * Reads enum definitions from YAML into Enum objects. parseEnums walks the top-level enum map and
 * turns each entry into an Enum, built from its description and its values map, and appends an
 * UNDEFINED variant to any list of variants that is not empty.
 */
package com.jalrenia.plugins.eventscheme.parser

import com.jalrenia.plugins.eventscheme.getString
import com.jalrenia.plugins.eventscheme.getMap
import com.jalrenia.plugins.eventscheme.parser.data.Enum
import com.jalrenia.plugins.eventscheme.parser.data.EnumVariant
import org.yaml.snakeyaml.LoaderOptions
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.constructor.SafeConstructor
import java.io.InputStreamReader

internal class EnumParser {

    fun parseEnums(reader: InputStreamReader): List<Enum> {
        // SafeConstructor limits parsing to plain YAML types, and an empty document loads as null
        // and yields an empty list.
        val yaml = Yaml(SafeConstructor(LoaderOptions())).load<Map<String, Any>?>(reader)
        return yaml?.let { map ->
            map.getMap(KEY_ENUMS).map { (key, value) ->
                parseEnum(key, value as Map<String, Any>)
            }
        } ?: emptyList()
    }

    fun parseEnum(enumName: String, enumParams: Map<String, Any>): Enum {
        val description = enumParams.getString(KEY_DESCRIPTION)
        val parsedValues = parseEnumVariants(enumParams)
        // Example: variants A(1) and B(2) become A, B, UNDEFINED(0), while an enum with no values
        // stays empty.
        val values = if (parsedValues.isNotEmpty()) {
            parsedValues + listOf(
                EnumVariant("UNDEFINED", 0, "")
            )
        } else {
            parsedValues
        }
        return Enum(
            enumName,
            description,
            values
        )
    }

    fun parseEnumVariants(properties: Map<String, Any>): List<EnumVariant> {
        val enumVariantsMap = properties[KEY_VALUES] as Map<String, Any>
        return enumVariantsMap.map { (key, value) ->
            value as Map<String, Any>
            // Each id must be a YAML integer, since any other value makes this cast throw
            // ClassCastException.
            val id = value[KEY_ID] as Int
            val description = value.getString(KEY_DESCRIPTION)
            EnumVariant(key, id, description)
        }
    }

    companion object {
        const val KEY_ENUMS = "enum"
        const val KEY_VALUES = "values"
        const val KEY_DESCRIPTION = "description"
        const val KEY_ID = "id"
    }
}
