/*
 * Data to upload: bytes held in memory, or a file path.
 */
package com.pellalix.kmpstorage.core

sealed class StorageSource {
    class ByteArraySource(val bytes: ByteArray) : StorageSource()
    data class FileSource(val path: String) : StorageSource()
}
