package com.jalrenia.plugins.eventscheme.loader

import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File

internal open class Loader {

    private val client = OkHttpClient.Builder().build()

    fun load(url: String, target: File, headers: Map<String, String> = emptyMap()) {
        val request = Request.Builder()
            .url(url)
        headers.forEach(request::addHeader)
        // Runs synchronously on the calling thread.
        val response = client.newCall(request.build()).execute()
        // An error status, such as 401 for a wrong key or 404, fails the load instead of writing
        // the error page into target.
        if (!response.isSuccessful) {
            response.close()
            throw IllegalStateException("$url answered ${response.code}")
        }
        // Throws IllegalStateException when the response carries no body.
        val bytes = checkNotNull(response.body).bytes()
        // Replaces any existing content of target.
        target.writeBytes(bytes)
    }
}
