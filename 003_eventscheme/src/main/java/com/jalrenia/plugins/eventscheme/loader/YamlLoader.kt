package com.jalrenia.plugins.eventscheme.loader

import java.io.File
import java.util.Locale

internal class YamlLoader : Loader() {

    fun loadYaml(projectName: String, apiKey: String, file: File) {
        // The host is built from the lowercased project name, using the JVM default locale.
        val url = "https://telemetry.${projectName.lowercase(Locale.getDefault())}.schema-host.example/v1/schema"
        // The API key is sent as a request header.
        val headers = mapOf("x-api-key" to apiKey)
        return load(url, file, headers)
    }
}
