/*
 * Generates Kotlin source snippets that turn event properties into a JSONObject builder expression
 * or a Map expression. The list overloads loop over the properties and take each line from the
 * single-property overloads. Those overloads share the private type helpers: propertyToSerialized
 * picks a conversion suffix from the property type, and wrapJson wraps collection values. Output
 * lines are tab-indented for placement inside a generated method body.
 */
package com.jalrenia.plugins.eventscheme.generator

import com.jalrenia.plugins.eventscheme.parser.data.Header
import com.jalrenia.plugins.eventscheme.parser.data.Property
import com.jalrenia.plugins.eventscheme.parser.data.Type
import com.jalrenia.plugins.eventscheme.shieldName
import com.jalrenia.plugins.eventscheme.toCamelCase

/**
 * Utility class to serialize the schema to a different format.
 *
 */
class PropertySerializer {
   fun addToJson(properties: List<Property>): String {
      val jsonInitializer = StringBuilder()
      jsonInitializer.append("JSONObject()")

      // An empty list yields just JSONObject() with no apply block; otherwise the closing brace is
      // appended together with the last property.
      if (properties.isNotEmpty()) {
         jsonInitializer.append(".apply {").append('\n')
      }

      properties.forEachIndexed { index, property ->

         jsonInitializer
            .append("\t\t".plus(addToJson(property)))
            .append('\n')

         if (index == properties.lastIndex) {
            jsonInitializer.append("\t}")
         }
      }
      return jsonInitializer.toString()
   }

   /**
    * {
    *    "name": variable,
    *    "name": variable?.method()
    * }
    */
   fun addToJson(property: Property): String {
      val propertyName = property.name.toCamelCase().shieldName()
      val serialized = property.propertyToSerialized()
      // For a list of custom types this gives something like tags.map { it<suffix> }; the put runs
      // inside ?.let, so null properties are left out of the JSON.
      val jsonSerialized = if (serialized.isEmpty()) propertyName else propertyName + serialized

      return """$propertyName?.let { put("${property.name}", ${property.type.wrapJson(jsonSerialized)}) }"""
   }

   fun addToMap(properties: List<Property>, headers: List<Header>): String {
      val mapInitializer = StringBuilder()
      // With neither properties nor headers the whole expression collapses to emptyMap().
      if (properties.isEmpty() && headers.isEmpty()) {
         mapInitializer.append("emptyMap()")
         return mapInitializer.toString()
      }

      mapInitializer.append("listOf<Pair<String, Any?>>(").append('\n')

      properties.forEach { property ->
         mapInitializer
            .append("\t\t".plus(addToMap(property)))
            .append('\n')
      }
      if (headers.isNotEmpty()) {
         // Header params are appended with keys prefixed h_, and the generated code expects a
         // _headers collection to be in scope.
         mapInitializer.append("\t).plus(").append('\n')
         mapInitializer
            .append("\t\t_headers.flatMap { header -> header.params().map { \"h_\${it.key}\" to it.value } }")
            .append('\n')
      }

      // Null values are dropped before toMap; if two pairs share a key, toMap keeps the later one,
      // so a header entry overrides a same-named property.
      mapInitializer.append("\t)").append(".mapNotNull { p -> p.second?.let { p.first to it } }").append('\n')
      mapInitializer.append("\t\t.toMap()")
      return mapInitializer.toString()
   }

   /**
    * "name" to variable,
    * "name" to variable?.method(),
    */
   fun addToMap(property: Property): String {
      val propertyName = property.name.toCamelCase().shieldName()
      val serialized = property.propertyToSerialized()
      // For collection types the suffix begins with .map or .mapValues, so prefixing ? yields a
      // safe call such as tags?.map { ... } that keeps a null value null.
      val mapSerialized = if (serialized.isEmpty()) propertyName else "$propertyName?$serialized"
      return """"${property.name}" to $mapSerialized,"""
   }

   private fun Property.propertyToSerialized(): String {
      // An empty result means the value is used as-is; lists and maps convert their element type
      // rather than themselves.
      return when (type) {
         is Type.Custom -> type.toJsonValue()
         is Type.Enum -> type.toJsonValue()
         is Type.Collection.List -> type.genericType.mapCustomListTypeSerialized()
         is Type.Collection.Map -> type.genericType.mapCustomMapTypeSerialized()
         else -> ""
      }
   }

   private fun Type.wrapJson(json: String): String {
      return when (this) {
         is Type.Collection.List -> "JSONArray($json)"
         is Type.Collection.Map -> "JSONObject($json)"
         else -> json
      }
   }

   /**
    * A custom value type with no conversion returns empty, so no mapValues pass is emitted; the
    * list variant below behaves the same way.
    */
   private fun Type.mapCustomMapTypeSerialized(): String {
      return when (this) {
         is Type.Custom -> if (toJsonValue().isNotEmpty()) ".mapValues { it.value${toJsonValue()} }" else toJsonValue()
         is Type.Enum -> ".mapValues { it.value${toJsonValue()} }"
         else -> ""
      }
   }

   private fun Type.mapCustomListTypeSerialized(): String {
      return when (this) {
         is Type.Custom -> if (toJsonValue().isNotEmpty()) ".map { it${toJsonValue()} }" else toJsonValue()
         is Type.Enum -> ".map { it${toJsonValue()} }"
         else -> ""
      }
   }
}
