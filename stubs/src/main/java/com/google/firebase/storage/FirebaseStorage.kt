// Stand-in for Google's Firebase Storage SDK (com.google.firebase.storage), which can't be had
// here: only the members that FirebaseStorage calls. Each bucket is a folder under java.io.tmpdir.
package com.google.firebase.storage

import android.net.Uri
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import java.io.File
import java.io.FileNotFoundException
import kotlin.concurrent.thread

class FirebaseStorage private constructor(bucket: String) {
    val reference = StorageReference(File(System.getProperty("java.io.tmpdir"), "firebase-storage/$bucket"))

    companion object {
        @JvmStatic
        fun getInstance() = FirebaseStorage("default")

        @JvmStatic
        fun getInstance(url: String) = FirebaseStorage(url.removePrefix("gs://"))
    }
}

class StorageReference internal constructor(private val file: File) {
    fun child(path: String) = StorageReference(File(file, path))

    /**
     * This stub ignores the metadata, so neither the content type nor custom entries are stored.
     * Firebase keeps both with the object. putFile below does the same.
     */
    fun putBytes(bytes: ByteArray, metadata: StorageMetadata) = UploadTask(file) { bytes }

    fun putFile(uri: Uri, metadata: StorageMetadata) = UploadTask(file) { File(uri.path!!).readBytes() }

    /** The stored file's file: URI; fails when there is none. */
    val downloadUrl: Task<Uri>
        get() = ended {
            if (!file.isFile) throw FileNotFoundException("Object does not exist: $file")
            Uri.fromFile(file)
        }

    fun delete(): Task<Unit> = ended {
        if (!file.delete()) throw FileNotFoundException("Object does not exist: $file")
    }

    private fun <T> ended(work: () -> T) = object : Task<T>() {}.apply {
        try {
            setResult(work())
        } catch (e: Exception) {
            setException(e)
        }
    }
}

class StorageMetadata private constructor(val contentType: String?, val customMetadata: Map<String, String>) {
    class Builder {
        private var contentType: String? = null
        private val customMetadata = mutableMapOf<String, String>()

        fun setContentType(contentType: String?) = apply { this.contentType = contentType }

        fun setCustomMetadata(key: String, value: String?) = apply { value?.let { customMetadata[key] = it } }

        fun build() = StorageMetadata(contentType, customMetadata)
    }
}

fun interface OnProgressListener<T> {
    fun onProgress(snapshot: T)
}

/** Writes the bytes to [file] on its own thread, reporting progress after each chunk. */
class UploadTask internal constructor(file: File, read: () -> ByteArray) : Task<UploadTask.TaskSnapshot>() {
    class TaskSnapshot(val bytesTransferred: Long, val totalByteCount: Long)

    private val progressListeners = mutableListOf<OnProgressListener<TaskSnapshot>>()
    private var snapshot: TaskSnapshot? = null

    init {
        thread {
            try {
                val bytes = read()
                file.parentFile.mkdirs()
                file.outputStream().use { output ->
                    for (offset in bytes.indices step 8192) {
                        if (isCanceled) return@thread
                        val count = minOf(8192, bytes.size - offset)
                        output.write(bytes, offset, count)
                        progress(TaskSnapshot(offset + count.toLong(), bytes.size.toLong()))
                    }
                }
                setResult(TaskSnapshot(bytes.size.toLong(), bytes.size.toLong()))
            } catch (e: Exception) {
                setException(e)
            }
        }
    }

    @Synchronized
    private fun progress(snapshot: TaskSnapshot) {
        this.snapshot = snapshot
        progressListeners.forEach { it.onProgress(snapshot) }
    }

    /** A listener added late is called at once with the latest progress. */
    @Synchronized
    fun addOnProgressListener(listener: OnProgressListener<TaskSnapshot>) = apply {
        progressListeners += listener
        snapshot?.let(listener::onProgress)
    }

    @Synchronized
    fun removeOnProgressListener(listener: OnProgressListener<TaskSnapshot>) = apply { progressListeners -= listener }

    fun removeOnSuccessListener(listener: OnSuccessListener<TaskSnapshot>) = apply { removeListener(listener) }

    fun removeOnFailureListener(listener: OnFailureListener) = apply { removeListener(listener) }
}
