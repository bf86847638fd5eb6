/*
 * Converts a YAML "properties" mapping into Property objects, one per key, in map order; each
 * property's type is resolved by Type.typeParse and TypeParams.parse.
 */
package com.jalrenia.plugins.eventscheme.parser

import com.jalrenia.plugins.eventscheme.getBoolean
import com.jalrenia.plugins.eventscheme.getString
import com.jalrenia.plugins.eventscheme.parser.data.Property
import com.jalrenia.plugins.eventscheme.parser.data.Type
import com.jalrenia.plugins.eventscheme.parser.data.TypeParams

class PropertyParser {
    fun parseProperties(properties: Map<String, Any>): List<Property> {
        return properties.map { (key, value) ->
            val propertiesItem = value as Map<String, Any>
            val isList = propertiesItem.getBoolean("is_repeated")
            val isMap = propertiesItem.getBoolean("is_map")
            val typeName = propertiesItem.getString("type")
            // The "is_repeated" and "is_map" flags go into the Type along with the name, so one
            // type name can yield a list or map variant.
            val type = parseType(typeName, isList, isMap)
            // TypeParams receives the whole property mapping, so it can read any extra keys the
            // type needs.
            val typeParams = TypeParams.parse(typeName, propertiesItem)
            val description = propertiesItem.getString("description")
            // Only "is_deprecated" is given a default here, so it may be left out and then reads
            // as false.
            val isDeprecated = propertiesItem.getBoolean("is_deprecated", false)
            Property(
                name = key,
                type = type,
                typeParams = typeParams,
                description = description,
                isDeprecated = isDeprecated
            )
        }
    }

    fun parseType(type: String, isList: Boolean, isMap: Boolean): Type {
        return Type.typeParse(type, isList, isMap)
    }
}
