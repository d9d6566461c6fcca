/*
 * Uploads, deletes and looks up download URLs over HTTP with a Ktor client, taking each request's
 * URL, extra setup and response handling from the config. An upload reads the whole source into
 * memory and wraps it in a multipart form beside the metadata fields. It reports progress through
 * a flow that ends with a completed result or an error. Delete and download each build one
 * request, let the config's builder adjust it, execute it and hand the response to the config's
 * parser.
 */
package com.pellalix.kmpstorage.http

import com.pellalix.kmpstorage.core.FileDestination
import com.pellalix.kmpstorage.core.FileUploadProgress
import com.pellalix.kmpstorage.core.Storage
import com.pellalix.kmpstorage.core.StorageResult
import com.pellalix.kmpstorage.core.StorageSource
import com.pellalix.kmpstorage.core.UploadOptions
import io.ktor.client.HttpClient
import io.ktor.client.plugins.onUpload
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.content.PartData
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.channelFlow
import java.io.File

/**
 * [Storage] implementation for performing file storage operations using Ktor HttpClient.
 *
 * @param httpClient [HttpClient]
 * @param config [SimpleHttpStorageProvider.Config]
 */
class SimpleHttpStorage(
    private val httpClient: HttpClient, private val config: SimpleHttpStorageProvider.Config
) : Storage {

    override fun uploadWithProgress(
        source: StorageSource, destination: FileDestination, options: UploadOptions
    ): Flow<FileUploadProgress> = channelFlow {
        // The whole file is loaded into memory before the request is built, so its size is known
        // up front.
        val fileByteArray = when (source) {
            is StorageSource.ByteArraySource -> source.bytes
            is StorageSource.FileSource -> File(source.path).readBytes()
        }
        // Taken from the bytes actually read, e.g. a 2048-byte file reports 2048 in the result.
        val fileSizeInByte = fileByteArray.size.toLong()
        val formData: List<PartData> = formData {
            // Metadata fields go into the form ahead of the file part.
            options.metadata.forEach { (key, value) -> append(key, value) }
            append(key = config.uploadFileKey,
                   value = fileByteArray,
                   Headers.build {
                       append(HttpHeaders.ContentType, options.contentType)
                       // The destination path is sent as the part's filename.
                       append(HttpHeaders.ContentDisposition, "filename=${destination.fullPath}")
                   })
        }

        val uploadRequest = HttpRequestBuilder().apply {
            method = HttpMethod.Post
            setBody(MultiPartFormDataContent(formData))
            url(config.uploadUrl)
            // Runs after method, body and URL are set, so the config builder can override any of
            // them.
            config.uploadRequestBuilder.invoke(this, source, destination, options)
            onUpload { bytesSentTotal, contentLength ->
                contentLength?.let {
                    send(FileUploadProgress.Progress(bytesSentTotal = bytesSentTotal,
                                                     contentLength = contentLength))
                }
            }
        }
        val uploadResponse: HttpResponse = HttpStatement(uploadRequest, httpClient).execute()
        val uploadResponseData = config.uploadResponseParser(uploadResponse)
        val storageResult = StorageResult(path = destination.fullPath,
                                          downloadUrl = uploadResponseData.downloadUrl,
                                          contentType = options.contentType,
                                          sizeInBytes = fileSizeInByte)
        // Sent only after the response parser returns; a failure in reading, sending or parsing
        // becomes an Error through the catch below.
        send(FileUploadProgress.Completed(storageResult))
    }.catch { cause ->
        emit(FileUploadProgress.Error(cause))
    }

    override suspend fun delete(identifier: String) {
        // A configured delete URL wins; the identifier is used as the URL only when none is set.
        val deleteUrl = config.deleteUrl ?: identifier
        val deleteRequest: HttpRequestBuilder = HttpRequestBuilder().apply {
            method = HttpMethod.Delete
            url(deleteUrl)
            config.deleteRequestBuilder(this, identifier)
        }
        val deleteResponse: HttpResponse = HttpStatement(deleteRequest, httpClient).execute()
        config.deleteResponseParser(deleteResponse)
    }

    override suspend fun downloadUrl(identifier: String, expiryMillis: Long?): String {
        val downloadUrl = config.downloadUrl ?: identifier
        val downloadUrlRequest: HttpRequestBuilder = HttpRequestBuilder().apply {
            url(downloadUrl)
            config.downloadRequestBuilder(this, identifier, expiryMillis)
            // Set after the config builder runs, so the request is always a GET whatever the
            // builder chose.
            method = HttpMethod.Get
        }
        val downloadUrlResponse: HttpResponse = HttpStatement(downloadUrlRequest, httpClient).execute()
        return config.downloadResponseParser(downloadUrlResponse)
    }
}
