// Stand-in for ImgBB's upload API (https://api.imgbb.com/1) as imgBBStorageProvider calls it:
// POST /1/upload?key=..&name=..[&expiration=..] with a multipart part "image". It keeps the images
// in memory, serves each with GET at the URL it answers and removes it with DELETE.
package com.pellalix.kmpstorage.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object ImgBBServer {
    private val images = ConcurrentHashMap<String, ByteArray>()

    /** Starts the server on [port] of this machine; 0 takes a free one. */
    fun start(port: Int): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/1/upload") { exchange ->
            val query = exchange.requestURI.query.orEmpty().split('&').associate { it.substringBefore('=') to it.substringAfter('=') }
            val image = exchange.part("image")
            if (query["key"].isNullOrEmpty() || image == null) {
                exchange.answer(400, """{"status":400,"error":{"message":"Invalid API key or image"}}""".toByteArray())
            } else {
                val id = UUID.randomUUID().toString()
                images[id] = image
                val url = "http://${exchange.requestHeaders.getFirst("Host")}/i/$id"
                exchange.answer(200, """{"status":200,"data":{"url":"$url"}}""".toByteArray())
            }
        }
        createContext("/i/") { exchange ->
            val id = exchange.requestURI.path.substringAfterLast('/')
            val image = if (exchange.requestMethod == "DELETE") images.remove(id) else images[id]
            if (image == null) exchange.answer(404) else exchange.answer(200, image, "application/octet-stream")
        }
        start()
    }
}

/** The body of the multipart/form-data part named [name], or null. */
internal fun HttpExchange.part(name: String): ByteArray? {
    val boundary = requestHeaders.getFirst("Content-Type")?.substringAfter("boundary=")?.trim('"') ?: return null
    return String(requestBody.readBytes(), Charsets.ISO_8859_1).split("--$boundary")
        .firstOrNull { Regex("""\bname="?$name"?[;\r]""").containsMatchIn(it.substringBefore("\r\n\r\n")) }
        ?.substringAfter("\r\n\r\n")?.removeSuffix("\r\n")?.toByteArray(Charsets.ISO_8859_1)
}

internal fun HttpExchange.answer(status: Int, body: ByteArray = ByteArray(0), contentType: String = "application/json") {
    responseHeaders.add("Content-Type", contentType)
    sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
    responseBody.use { it.write(body) }
}

fun main(args: Array<String>) {
    ImgBBServer.start(args[0].toInt())
}
