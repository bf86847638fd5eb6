// Stand-in for the schema server, which cannot be had here. It serves `<root>/<project>/`: on each request for
// `/<project>/...` it zips that folder's config.yaml (and config.proto where present) and answers the zip; a request
// whose x-api-key is not the key it was started with is refused with 401, an unknown project gets 404.
package com.jalrenia.plugins.eventscheme.stubs

import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class SchemaServer(private val root: File, private val apiKey: String, port: Int = 0) {

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/") { exchange ->
            val folder = File(root, exchange.requestURI.path.trim('/').substringBefore('/'))
            val (status, body) = when {
                exchange.requestHeaders.getFirst("x-api-key") != apiKey -> 401 to ByteArray(0)
                !File(folder, "config.yaml").isFile -> 404 to ByteArray(0)
                else -> 200 to zip(folder)
            }
            exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
    }

    val port: Int get() = server.address.port

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun zip(folder: File): ByteArray {
        val bytes = ByteArrayOutputStream()
        ZipOutputStream(bytes).use { zip ->
            listOf("config.yaml", "config.proto").map { File(folder, it) }.filter { it.isFile }.forEach {
                zip.putNextEntry(ZipEntry(it.name))
                zip.write(it.readBytes())
                zip.closeEntry()
            }
        }
        return bytes.toByteArray()
    }
}

/** args: the folder it serves, the port, the api key. */
fun main(args: Array<String>) {
    val server = SchemaServer(File(args[0]), args[2], args[1].toInt()).start()
    println("Schema server on http://127.0.0.1:${server.port}/<project>/v1/schema, serving ${File(args[0]).absolutePath}")
}
