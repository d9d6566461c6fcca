package com.pellalix.kmpstorage.supabase

import com.pellalix.kmpstorage.core.Storage
import com.pellalix.kmpstorage.core.StorageProvider

class SupabaseStorageProvider : StorageProvider {

    override val name: String = NAME

    /**
     * Built once per provider instance by the platform-specific supabaseStorage() factory.
     */
    override val storage: Storage = supabaseStorage()

    companion object {
        const val NAME = "supabase"
    }
}
