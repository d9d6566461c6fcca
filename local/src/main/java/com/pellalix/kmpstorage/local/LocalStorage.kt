/*
 * Stores files on the local disk behind the Storage interface. uploadWithProgress loads the whole
 * source into memory, writes it out in fixed-size chunks, reports running byte counts, then ends
 * with a Completed result whose download URL comes from downloadUrl. The work runs on the IO
 * dispatcher, and delete and downloadUrl take the same file path used as destination.fullPath.
 */
package com.pellalix.kmpstorage.local

import com.pellalix.kmpstorage.core.FileDestination
import com.pellalix.kmpstorage.core.FileUploadProgress
import com.pellalix.kmpstorage.core.Storage
import com.pellalix.kmpstorage.core.StorageResult
import com.pellalix.kmpstorage.core.StorageSource
import com.pellalix.kmpstorage.core.UploadOptions

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import java.io.File

/**
 * Internal, so code outside this module obtains it only through localStorage() or
 * LocalStorageProvider.storage.
 */
internal class LocalStorage : Storage {

    /**
     * Copies the source to the file at destination.fullPath, making its folders, with a Progress
     * item after each chunk written. Any failure ends the flow with an Error item.
     */
    override fun uploadWithProgress(
        source: StorageSource,
        destination: FileDestination,
        options: UploadOptions
    ): Flow<FileUploadProgress> = flow {
        val fileByteArray = when (source) {
            is StorageSource.ByteArraySource -> source.bytes
            is StorageSource.FileSource -> File(source.path).readBytes()
        }
        // An empty source writes no chunks and emits no Progress item, yet still creates an empty
        // file and completes with size 0.
        val fileSizeInByte = fileByteArray.size.toLong()
        val file = File(destination.fullPath)
        file.absoluteFile.parentFile.mkdirs()
        file.outputStream().use { output ->
            for (offset in fileByteArray.indices step CHUNK_SIZE) {
                // The last chunk may be short: a 20000-byte source writes 8192, 8192, then 3616
                // bytes, reporting 8192, 16384 and 20000.
                val count = minOf(CHUNK_SIZE, fileByteArray.size - offset)
                output.write(fileByteArray, offset, count)
                emit(FileUploadProgress.Progress(offset + count.toLong(), fileSizeInByte))
            }
        }
        val storageResult = StorageResult(path = destination.fullPath,
                                          downloadUrl = downloadUrl(destination.fullPath),
                                          contentType = options.contentType,
                                          sizeInBytes = fileSizeInByte)
        emit(FileUploadProgress.Completed(storageResult))
    }.catch { cause ->
        emit(FileUploadProgress.Error(cause))
    }.flowOn(Dispatchers.IO)

    /**
     * A missing file is left as is and raises no error.
     */
    override suspend fun delete(identifier: String) {
        File(identifier).delete()
    }

    override suspend fun downloadUrl(identifier: String, expiryMillis: Long?): String {
        // Builds a file: URI from the path, whether or not the file exists.
        return File(identifier).toURI().toString()
    }

    private companion object {
        const val CHUNK_SIZE = 8192
    }
}
