package com.jalrenia.plugins.eventscheme.loader

import java.io.File

internal class ProtoLoader : Loader() {

    /**
     * Download location of the protoc binary for each OS.
     */
    private val urls = mapOf(
        OS.OSX to "https://repo.maven.apache.org/maven2/com/google/protobuf/protoc/3.22.2/protoc-3.22.2-osx-universal_binary.exe",
        OS.LINUX to "",
        OS.WINDOWS to ""
    )

    /**
     * Writes the protoc binary for os into target.
     */
    fun loadProto(os: OS, target: File) {
        val url = urls[os] ?: ""
        return load(url, target)
    }
}
