/*
 * Contract for rendering fabric output as Strings for a target path: a main interface and
 * implementation from category names alone, and per-category ones from that category's events,
 * grouped by string key, plus a strictMode flag.
 */
package com.jalrenia.plugins.eventscheme.generator

import com.jalrenia.plugins.eventscheme.parser.data.Event

interface FabricGenerator {
	fun generateMainFabricInterface(targetPath: String, categories: List<String>): String
	fun generateMainFabricImplementation(targetPath: String, categories: List<String>): String
	fun generateFabricInterface(targetPath: String, category: String, events: Map<String, List<Event>>, strictMode: Boolean): String
	fun generateFabricImplementation(targetPath: String, category: String, events: Map<String, List<Event>>, strictMode: Boolean): String
}
