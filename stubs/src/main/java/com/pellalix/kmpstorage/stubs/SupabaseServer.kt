// Stand-in for Supabase Storage's API (<project URL>/storage/v1) as supabase-kt's storage client
// calls it: uploads, deletes and signs objects, kept in memory per bucket; GET serves an object at
// its public URL, and at its signed URL while the token is valid.
package com.pellalix.kmpstorage.stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object SupabaseServer {
    /** Objects by "bucket/path". */
    private val objects = ConcurrentHashMap<String, ByteArray>()

    /** Each signed URL's token, with its object and the time it expires. */
    private val tokens = ConcurrentHashMap<String, Pair<String, Long>>()

    /** Starts the server on [port] of this machine; 0 takes a free one. */
    fun start(port: Int): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/storage/v1/object/") { exchange ->
            val path = exchange.requestURI.path.removePrefix("/storage/v1/object/")
            val body = exchange.requestBody.readBytes()
            val key = path.substringAfter('/')
            val json = String(body)
            when {
                exchange.requestMethod == "GET" -> {
                    val token = tokens[exchange.requestURI.query.orEmpty().substringAfter("token=")]
                    val allowed = path.startsWith("public/") ||
                        token != null && token.first == key && token.second > System.currentTimeMillis()
                    val bytes = objects[key]
                    if (allowed && bytes != null) exchange.answer(200, bytes, "application/octet-stream")
                    else exchange.answer(if (allowed) 404 else 400, """{"error":"Not found or not allowed"}""".toByteArray())
                }
                path.startsWith("sign/") -> if (objects.containsKey(key)) {
                    val token = UUID.randomUUID().toString()
                    val seconds = Regex("\"expiresIn\":(\\d+)").find(json)!!.groupValues[1].toLong()
                    tokens[token] = key to System.currentTimeMillis() + seconds * 1000
                    exchange.answer(200, """{"signedURL":"/object/sign/$key?token=$token"}""".toByteArray())
                } else {
                    exchange.answer(404, """{"error":"Object not found"}""".toByteArray())
                }
                exchange.requestMethod == "DELETE" -> {
                    Regex("\"([^\"]*)\"").findAll(json.substringAfter('[')).forEach { objects.remove("$path/${it.groupValues[1]}") }
                    exchange.answer(200, "[]".toByteArray())
                }
                else -> {
                    objects[path] = body
                    exchange.answer(200, """{"Key":"$path","Id":"${UUID.randomUUID()}"}""".toByteArray())
                }
            }
        }
        start()
    }
}

fun main(args: Array<String>) {
    SupabaseServer.start(args[0].toInt())
}
