package com.pellalix.kmpstorage.supabase

import com.pellalix.kmpstorage.core.FileDestination
import com.pellalix.kmpstorage.core.FileUploadProgress
import com.pellalix.kmpstorage.core.Storage
import com.pellalix.kmpstorage.core.StorageSource
import com.pellalix.kmpstorage.core.UploadOptions
import kotlinx.coroutines.flow.Flow

/**
 * Storage backend behind the provider named "supabase". It is internal, so code outside this
 * module reaches it through SupabaseStorageProvider.storage instead of constructing it.
 */
internal class SupabaseStorage : Storage {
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
