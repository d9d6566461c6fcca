/*
 * Adapts one Supabase Storage bucket to the core Storage interface, so uploads, deletes and
 * download URLs all go through a single bucket handle. An upload first turns its source into a
 * byte array. It then starts the client's upload flow and re-emits each status as a
 * FileUploadProgress. The flow ends with a Completed item that carries the path, public URL,
 * content type and size. The returned flow is cold, so nothing is read or sent until it is
 * collected, and each collection starts a separate upload.
 */
package com.pellalix.kmpstorage.supabase

import com.pellalix.kmpstorage.core.FileDestination
import com.pellalix.kmpstorage.core.FileUploadProgress
import com.pellalix.kmpstorage.core.Storage
import com.pellalix.kmpstorage.core.StorageResult
import com.pellalix.kmpstorage.core.StorageSource
import com.pellalix.kmpstorage.core.UploadOptions
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.storage.UploadOptionBuilder
import io.github.jan.supabase.storage.UploadStatus
import io.github.jan.supabase.storage.resumable.MemoryResumableCache
import io.github.jan.supabase.storage.storage
import io.github.jan.supabase.storage.uploadAsFlow
import io.ktor.http.ContentType
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import java.io.File
import kotlin.time.Duration.Companion.milliseconds

/**
 * The constructor is internal, so code outside this module gets instances from the supabaseStorage
 * factory.
 */
internal class SupabaseStorage(
    supabaseUrl: String,
    supabaseKey: String,
    bucketName: String
) : Storage {
    /**
     * The client and bucket handle are built once per instance and shared by every upload, delete
     * and URL call.
     */
    private val bucket = createSupabaseClient(supabaseUrl, supabaseKey) {
        // Resumable uploads keep their state in memory, not in the user's preferences.
        install(io.github.jan.supabase.storage.Storage) { resumable { cache = MemoryResumableCache() } }
    }.storage.from(bucketName)

    /**
     * Any failure ends the flow with an Error item instead of throwing to the collector.
     */
    override fun uploadWithProgress(
        source: StorageSource,
        destination: FileDestination,
        options: UploadOptions
    ): Flow<FileUploadProgress> = flow {
        // A content type string that ContentType.parse rejects throws inside the flow, so it also
        // ends the flow with an Error item.
        val uploadOptions: UploadOptionBuilder.() -> Unit = { contentType = ContentType.parse(options.contentType) }
        // A file source is read into memory in full before the upload starts, and a read failure
        // becomes an Error item through the catch below.
        val fileByteArray = when (source) {
            is StorageSource.ByteArraySource -> source.bytes
            is StorageSource.FileSource -> File(source.path).readBytes()
        }
        // The reported size is the length of the array sent: for example, a 3-byte array gives
        // sizeInBytes 3.
        val fileSizeInByte = fileByteArray.size.toLong()
        val uploadStatuses = bucket.uploadAsFlow(destination.fullPath, fileByteArray, uploadOptions)
        // The client drops progress items that the collector hasn't taken yet; a buffer keeps them.
        uploadStatuses.buffer(Channel.UNLIMITED).collect { status ->
            when (status) {
                is UploadStatus.Progress -> emit(FileUploadProgress.Progress(status.totalBytesSend, status.contentLength))
                is UploadStatus.Success -> emit(FileUploadProgress.Completed(
                    StorageResult(path = destination.fullPath,
                                  downloadUrl = bucket.publicUrl(destination.fullPath),
                                  contentType = options.contentType,
                                  sizeInBytes = fileSizeInByte)))
            }
        }
    }.catch { cause ->
        emit(FileUploadProgress.Error(cause))
    }

    /**
     * Unlike uploads, failures here are not caught, so they reach the caller.
     */
    override suspend fun delete(identifier: String) {
        bucket.delete(identifier)
    }

    /**
     * A signed URL valid for [expiryMillis] when it is given, else the public URL.
     */
    override suspend fun downloadUrl(identifier: String, expiryMillis: Long?): String {
        return if (expiryMillis != null) {
            // For example, 60000 gives a signed URL valid for one minute.
            bucket.createSignedUrl(identifier, expiryMillis.milliseconds)
        } else {
            bucket.publicUrl(identifier)
        }
    }
}
