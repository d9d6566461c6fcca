/*
 * Builds a StorageProvider whose storage is a SimpleHttpStorage made from the given Ktor client
 * and Config. Config holds the endpoint URLs, a request-builder hook and a response parser for
 * each of upload, download and delete. Only the upload URL and the upload parser have no default.
 * Callers who pass no client get one that follows redirects for any HTTP method and reads JSON
 * leniently.
 */
package com.pellalix.kmpstorage.http

import com.pellalix.kmpstorage.core.FileDestination
import com.pellalix.kmpstorage.core.Storage
import com.pellalix.kmpstorage.core.StorageProvider
import com.pellalix.kmpstorage.core.StorageSource
import com.pellalix.kmpstorage.core.UploadOptions
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpRedirect
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

/**
 * Simple HTTP implementation of [StorageProvider].
 *
 * @param config configuration for storage
 * @param httpClient Ktor [HttpClient]
 */
class SimpleHttpStorageProvider(
    private val config: Config,
    private val httpClient: HttpClient = defaultHttpClient(),
) : StorageProvider {

    override val name: String = NAME

    /**
     * The storage is created once, at construction, and shares this provider's client and config.
     */
    override val storage: Storage = SimpleHttpStorage(httpClient, config)

    data class Config(
        val uploadUrl: String,
        val downloadUrl: String? = null,
        val deleteUrl: String? = null,
        val uploadResponseParser: suspend (HttpResponse) -> SimpleHttpUploadResponse,
        val downloadResponseParser: suspend (HttpResponse) -> String = { response -> response.bodyAsText() },
        val deleteResponseParser: suspend (HttpResponse) -> Unit = {},
        val uploadFileKey: String = "file",
        val uploadRequestBuilder: HttpRequestBuilder.(
            source: StorageSource, destination: FileDestination, options: UploadOptions,
        ) -> Unit = { _, _, _ -> },
        val downloadRequestBuilder: HttpRequestBuilder.(
            identifier: String, expiryMillis: Long?,
        ) -> Unit = { _, _ -> },
        val deleteRequestBuilder: HttpRequestBuilder.(
            path: String,
        ) -> Unit = {},
    )

    companion object {
        const val NAME = "simple-http"

        private fun defaultHttpClient(): HttpClient {
            return HttpClient {
                install(HttpRedirect) {
                    // By default Ktor follows redirects only for GET and HEAD, so turning off this
                    // check also lets redirected POST and DELETE requests be followed.
                    checkHttpMethod = false
                }
                install(ContentNegotiation) {
                    json(
                        Json {
                            // Unknown fields in a response are ignored rather than failing
                            // decoding, and with explicitNulls off, null properties are omitted
                            // when encoding.
                            ignoreUnknownKeys = true
                            encodeDefaults = true
                            explicitNulls = false
                        },
                    )
                }
            }
        }
    }
}
