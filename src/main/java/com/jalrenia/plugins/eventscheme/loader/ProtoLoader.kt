/*
 * Downloads the protoc 3.22.2 executable for a given operating system from Maven Central into a
 * target file, using the download in Loader.
 */
package com.jalrenia.plugins.eventscheme.loader

import java.io.File

internal class ProtoLoader : Loader() {

    /**
     * On Linux, aarch64 hosts get the aarch_64 build and every other architecture gets x86_64.
     */
    private val linuxArch = if (System.getProperty("os.arch") == "aarch64") "aarch_64" else "x86_64"

    private val urls = mapOf(
        OS.OSX to "https://repo.maven.apache.org/maven2/com/google/protobuf/protoc/3.22.2/protoc-3.22.2-osx-universal_binary.exe",
        OS.LINUX to "https://repo.maven.apache.org/maven2/com/google/protobuf/protoc/3.22.2/protoc-3.22.2-linux-$linuxArch.exe",
        OS.WINDOWS to "https://repo.maven.apache.org/maven2/com/google/protobuf/protoc/3.22.2/protoc-3.22.2-windows-x86_64.exe"
    )

    fun loadProto(os: OS, target: File) {
        val url = urls[os] ?: ""
        return load(url, target)
    }
}
