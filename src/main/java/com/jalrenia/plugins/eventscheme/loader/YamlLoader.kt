package com.jalrenia.plugins.eventscheme.loader

import java.io.File
import java.util.Locale

internal class YamlLoader : Loader() {

    fun loadYaml(projectName: String, apiKey: String, file: File) {
        // The host is built from the lowercased project name, using the JVM default locale. The system
        // property eventscheme.schemaUrl replaces the address; its %s takes the project name.
        val url = System.getProperty("eventscheme.schemaUrl", "https://telemetry.%s.schema-host.example/v1/schema")
            .format(projectName.lowercase(Locale.getDefault()))
        // The API key is sent as a request header.
        val headers = mapOf("x-api-key" to apiKey)
        return load(url, file, headers)
    }
}
