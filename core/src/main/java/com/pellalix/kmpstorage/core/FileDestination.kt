package com.pellalix.kmpstorage.core

/**
 * Where a file is stored: its path, folders included, in the storage.
 */
data class FileDestination(val fullPath: String) {
    val fileName: String
        get() = fullPath.substringAfterLast('/')
}
