package com.pellalix.kmpstorage.example

import com.pellalix.kmpstorage.core.FileDestination
import com.pellalix.kmpstorage.core.StorageSource
import com.pellalix.kmpstorage.core.UploadOptions
import com.pellalix.kmpstorage.local.LocalStorageProvider
import kotlinx.coroutines.runBlocking

/**
 * Uploads the file args[0] to args[1] through LocalStorageProvider, printing each progress item
 * and the result, then the download URL.
 */
fun main(args: Array<String>) = runBlocking {
    val storage = LocalStorageProvider().storage
    storage.uploadWithProgress(
        StorageSource.FileSource(args[0]), FileDestination(args[1]), UploadOptions("application/octet-stream")
    ).collect { println(it) }
    println(storage.downloadUrl(args[1]))
}
