package com.pellalix.kmpstorage.supabase

import com.pellalix.kmpstorage.core.Storage
import com.pellalix.kmpstorage.core.StorageProvider

/**
 * Storage Provider for a Supabase Storage bucket.
 *
 * @param supabaseUrl The Supabase project's URL.
 * @param supabaseKey The project's API key.
 * @param bucketName The name of the bucket.
 */
class SupabaseStorageProvider(
    supabaseUrl: String,
    supabaseKey: String,
    bucketName: String
) : StorageProvider {

    override val name: String = NAME

    /**
     * Built once per provider instance by the platform-specific supabaseStorage() factory.
     */
    override val storage: Storage = supabaseStorage(supabaseUrl, supabaseKey, bucketName)

    companion object {
        const val NAME = "supabase"
    }
}
