package com.pellalix.kmpstorage.http.extensions

import com.pellalix.kmpstorage.core.FileDestination
import com.pellalix.kmpstorage.core.StorageSource
import com.pellalix.kmpstorage.core.UploadOptions
import com.pellalix.kmpstorage.http.SimpleHttpStorageProvider
import com.pellalix.kmpstorage.http.SimpleHttpUploadResponse
import io.ktor.client.call.body
import io.ktor.client.request.parameter
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText

/**
 * Creates a simple HTTP storage provider for ImgBB.
 *
 * @param token The ImgBB API token.
 * @param expiration The expiration of the image. If null, no expiration parameter is sent.
 * @param baseUrl The ImgBB API's base URL.
 * @param onUploadCompletedSuccessfully Callback that is called when the image is uploaded successfully.
 *
 */
public fun imgBBStorageProvider(
    token: String,
    expiration: Int? = null,
    baseUrl: String = "https://api.imgbb.com/1",
    onUploadCompletedSuccessfully: suspend (ImgBBData) -> Unit = {},
): SimpleHttpStorageProvider {
    // Upload requests go to this base plus "/upload". The API token travels as the "key" query
    // parameter, not as a header.
    return SimpleHttpStorageProvider(
        SimpleHttpStorageProvider.Config(
            uploadUrl = "$baseUrl/upload",
            downloadUrl = null,
            uploadResponseParser = { response: HttpResponse ->
                val uploadResponseDto = response.body<ImgBBResponse>()
                if (uploadResponseDto.status != 200) {
                    // This checks the status field inside the parsed response body, not the HTTP
                    // status line. Any value other than 200 throws before
                    // onUploadCompletedSuccessfully runs, so the callback only ever receives data
                    // from an accepted upload.
                    throw Exception("Error uploading image to ImgBB, status code: ${uploadResponseDto.status}")
                }
                onUploadCompletedSuccessfully(uploadResponseDto.data)
                object : SimpleHttpUploadResponse {
                    // The getter reads the captured response body's data.url on every access.
                    override val downloadUrl: String
                        get() = uploadResponseDto.data.url
                }
            },
            deleteResponseParser = { response ->
                println("DeleteResponseData: ${response.bodyAsText()}")
            },
            uploadFileKey = "image",
            uploadRequestBuilder = { storageSource: StorageSource, fileDestination: FileDestination, uploadOptions: UploadOptions ->
                parameter("key", token)
                parameter("name", fileDestination.fileName)
                if (expiration != null) {
                    parameter("expiration", expiration)
                }
            },
            downloadRequestBuilder = { _, _ -> },
            deleteRequestBuilder = { _ -> },
        ),
    )
}
