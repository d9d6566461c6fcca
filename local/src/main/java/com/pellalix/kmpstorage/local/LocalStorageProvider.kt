/*
 * Exposes the local filesystem storage as a StorageProvider identified by the name "local".
 */
package com.pellalix.kmpstorage.local

import com.pellalix.kmpstorage.core.Storage
import com.pellalix.kmpstorage.core.StorageProvider

class LocalStorageProvider : StorageProvider {
    override val name: String = NAME

    /**
     * Built once when the provider is constructed, so every read returns that same instance.
     */
    override val storage: Storage = localStorage()

    companion object {
        const val NAME = "local"
    }
}
