/*
 * What a finished upload reports: stored path, URL, type, size.
 */
package com.pellalix.kmpstorage.core

data class StorageResult(
    val path: String,
    val downloadUrl: String?,
    val contentType: String,
    val sizeInBytes: Long
)
