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
        // An error status, such as 401 for a wrong key, fails here instead of overwriting the file
        // with the error page.
        if (!response.isSuccessful) {
            response.close()
            throw IllegalStateException("Schema request answered ${response.code}")
        }
        val responseBody =
            response.body ?: throw IllegalStateException("Response doesn't contain a file")

        // Replaces any existing contents of the file with the whole response body.
        return file.writeBytes(responseBody.bytes())
    }
}
