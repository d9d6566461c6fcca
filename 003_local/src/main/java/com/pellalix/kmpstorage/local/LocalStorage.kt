package com.pellalix.kmpstorage.local

import com.pellalix.kmpstorage.core.FileDestination
import com.pellalix.kmpstorage.core.FileUploadProgress
import com.pellalix.kmpstorage.core.Storage
import com.pellalix.kmpstorage.core.StorageSource
import com.pellalix.kmpstorage.core.UploadOptions

import kotlinx.coroutines.flow.Flow

/**
 * Internal, so code outside this module obtains it only through localStorage() or
 * LocalStorageProvider.storage.
 */
internal class LocalStorage : Storage {

    override suspend fun upload(
        source: StorageSource,
        destination: FileDestination,
        options: UploadOptions
    ): FileUploadProgress {
        TODO("Not yet implemented")
    }

    override fun uploadWithProgress(
        source: StorageSource,
        destination: FileDestination,
        options: UploadOptions
    ): Flow<FileUploadProgress> {
        TODO("Not yet implemented")
    }

    override suspend fun delete(identifier: String) {
        TODO("Not yet implemented")
    }

    override suspend fun downloadUrl(identifier: String, expiryMillis: Long?): String {
        TODO("Not yet implemented")
    }
}
