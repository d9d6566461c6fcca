/*
 * Items an upload flow emits: byte counts while sending, then a Completed result or an Error.
 */
package com.pellalix.kmpstorage.core

sealed class FileUploadProgress {
    data class Progress(val bytesSentTotal: Long, val contentLength: Long) : FileUploadProgress()
    data class Completed(val result: StorageResult) : FileUploadProgress()
    data class Error(val cause: Throwable) : FileUploadProgress()
}
