package com.pellalix.kmpstorage.core

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.last

/**
 * Uploads files, gives their download URLs and deletes them.
 */
interface Storage {
    fun uploadWithProgress(
        source: StorageSource,
        destination: FileDestination,
        options: UploadOptions
    ): Flow<FileUploadProgress>

    /**
     * Uploads without progress: the upload flow's last item, Completed or Error.
     */
    suspend fun upload(
        source: StorageSource,
        destination: FileDestination,
        options: UploadOptions
    ): FileUploadProgress = uploadWithProgress(source, destination, options).last()

    suspend fun delete(identifier: String)

    suspend fun downloadUrl(identifier: String, expiryMillis: Long? = null): String?
}
