package com.jalrenia.plugins.eventscheme.loader

import java.io.File
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class YamlLoader {
    fun loadYaml(
        projectName: String,
        apiKey: String,
        file: File,
    ) {
        val client = OkHttpClient.Builder().build()

        // The project name is lowercased into the host name, so "Demo" and "demo" reach the same
        // URL.
        val request = Request.Builder()
            .url("https://telemetry.${projectName.lowercase()}.schema-host.example/v1/schema")
            .header("x-api-key", apiKey)
            .build()

        val response: Response = client.newCall(request).execute()
        val responseBody =
            response.body ?: throw IllegalStateException("Response doesn't contain a file")

        // Replaces any existing contents of the file with the whole response body.
        return file.writeBytes(responseBody.bytes())
    }
}
