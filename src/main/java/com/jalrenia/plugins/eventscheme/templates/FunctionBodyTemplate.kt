/*
 * Generates Kotlin source text for function bodies that build protobuf messages from event and
 * header parameters. createProtoEvent fills an event builder and returns an anonymous ProtoEvent.
 * createProtoHeader fills a header builder and returns its bytes. createEventHeader emits a loop
 * that merges each header object into one EventHeader. Each returned string has no signature and
 * relies on names such as toProtoHeader and _headers being in scope where it is placed.
 */
package com.jalrenia.plugins.eventscheme.templates

import com.jalrenia.plugins.eventscheme.parser.data.Type
import com.jalrenia.plugins.eventscheme.shieldNameProto
import com.jalrenia.plugins.eventscheme.tab
import org.gradle.configurationcache.extensions.capitalized

private const val DEEP_FUNC_TAB = 3

fun createProtoEvent(
    eventName: String,
    eventId: Int,
    params: List<Pair<String, Type>> = emptyList()
): String = buildString {
    appendLine("val proto = EventPayload${eventName}.newBuilder()")
    params.forEach { (name, type) ->
        val value = type.toPrimitive()
        // Lists are merged with addAll and maps with putAll; every other Type gets a plain setter.
        val prefix = when (type) {
            is Type.Collection.List -> "addAll"
            is Type.Collection.Map -> "putAll"
            else -> "set"
        }
        // Underscores are removed before shieldNameProto and capitalization, so "user_id" enters
        // shieldNameProto as "userid".
        val protoName = name.replace("_", "").shieldNameProto().capitalized()
        // The ?.let guard skips null parameters, and the toPrimitive suffix is appended directly
        // after the parameter name.
        appendLine("${name}?.let { proto.${prefix}$protoName($name${value}) }")
    }
    appendLine("val payload = EventPayload.newBuilder()")
    appendLine("payload.event$eventId = proto.build()")
    appendLine("return object : ProtoEvent {")
    appendLine("\toverride val content: ByteString = payload.build().toByteString()")
    appendLine("\toverride val header: ByteString = toProtoHeader()")
    append("}")
}

fun createProtoHeader(
    headerName: String,
    params: List<Pair<String, Type>> = emptyList()
): String = buildString {
    appendLine("val header = EventHeader${headerName}.newBuilder()")
    params.forEach { (name, type) ->
        val value = type.toPrimitive()
        val prefix = when (type) {
            is Type.Collection.List -> "addAll"
            is Type.Collection.Map -> "putAll"
            else -> "set"
        }
        val protoName = name.replace("_", "").shieldNameProto().capitalized()
        appendLine("${name}?.let { header.${prefix}$protoName($name${value}) }")
    }
    append("return header.build().toByteString()")
}

fun createEventHeader(
    headers: List<String>
): String {
    // With no headers, the generated body returns an empty byte string instead of building an
    // empty message.
    if (headers.isEmpty()) {
        return "return ByteString.EMPTY"
    }

    return buildString {
        appendLine("val eventHeader = EventHeader.newBuilder()")
        appendLine("_headers.forEach { header ->")
        appendLine("when (header) {".tab())
        headers.forEach {
            appendLine("is $it -> {".tab(2))
            // Each header type gets its own when branch that re-parses its serialized bytes as the
            // matching EventHeader type and assigns it to the field named by the decapitalized
            // type name.
            appendLine("val protoEvent = EventHeader${it}.parseFrom(header.serialized())".tab(DEEP_FUNC_TAB))
            appendLine("eventHeader.${it.decapitalize()} = protoEvent".tab(DEEP_FUNC_TAB))
            appendLine("}".tab().tab())
        }
        appendLine("}".tab())
        appendLine("}")
        append("return eventHeader.build().toByteString()")
    }
}
