package com.pellalix.kmpstorage.firebase

import android.net.Uri
import com.google.firebase.storage.StorageMetadata
import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.UploadTask
import com.pellalix.kmpstorage.core.FileDestination
import com.pellalix.kmpstorage.core.FileUploadProgress
import com.pellalix.kmpstorage.core.Storage
import com.pellalix.kmpstorage.core.StorageResult
import com.pellalix.kmpstorage.core.StorageSource
import com.pellalix.kmpstorage.core.UploadOptions
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.storage.OnProgressListener
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.tasks.await
import java.io.File
import java.util.concurrent.CancellationException

/**
 * An implementation of the [Storage] that can save files to firebase storage.
 */
internal class FirebaseStorage(
    /**
     * bucketName can be obtained through `gs://` call of storage/bucket/ on the web console click on files
     */
    bucketName: String?
) : Storage {
    private val storage = if (bucketName != null) {
        com.google.firebase.storage.FirebaseStorage.getInstance("gs://$bucketName")
    } else {
        com.google.firebase.storage.FirebaseStorage.getInstance()
    }

    /**
    * Uploads the given [source] to the [destination] with the specified [options].
    * Provides real-time progress updates and the final storage result.
    *
    * @param source The data source (file path or byte array) to upload.
    * @param destination The target location in Firebase Storage.
    * @param options Upload configuration (optional metadata, content type, etc... ).
    * @return A flow emitting [FileUploadProgress] events (Progress, Completed, or Error).
    */
    override fun uploadWithProgress(
        source: StorageSource,
        destination: FileDestination,
        options: UploadOptions
    ): Flow<FileUploadProgress> {
        // The flow is cold: each collection builds and starts a new upload task.
        return callbackFlow {

            // getting uploadTask and storageRef to get downloadUrl in `OnSuccessListener` on upload task below
            val (uploadTask, storageRef) = getFileUploadTask(source, destination, options)

            val progressObserver = OnProgressListener<UploadTask.TaskSnapshot> { snapshot ->
                val progress = snapshot.bytesTransferred
                val total = snapshot.totalByteCount
                // Listeners cannot suspend, so trySend is used; if the channel buffer is full,
                // this progress update is dropped.
                trySend(FileUploadProgress.Progress(progress, total))
            }

            uploadTask.addOnProgressListener(progressObserver)

            val failureObserver = OnFailureListener { exception ->
                trySend(FileUploadProgress.Error(exception))
                close()
            }

            uploadTask.addOnFailureListener(failureObserver)

            // The download URL needs a second request, so Completed is sent only when it finishes.
            val successObserver = OnSuccessListener<UploadTask.TaskSnapshot> { uploadTaskResult ->
                storageRef.downloadUrl.addOnCompleteListener { task ->
                    task.exception?.let { failureObserver.onFailure(it); return@addOnCompleteListener }
                    val result = StorageResult(
                        path = destination.fullPath,
                        downloadUrl = task.result.toString(),
                        contentType = options.contentType,
                        sizeInBytes = uploadTaskResult.totalByteCount
                    )

                    trySend(FileUploadProgress.Completed(result))
                    // Closing without a cause ends the flow normally right after Completed.
                    close()
                }
            }

            uploadTask.addOnSuccessListener(successObserver)

            awaitClose {
                uploadTask.removeOnProgressListener(progressObserver)
                uploadTask.removeOnFailureListener(failureObserver)
                uploadTask.removeOnSuccessListener(successObserver)
                // awaitClose runs both when the collector stops early and after close(), so an
                // abandoned collection also cancels the upload in progress.
                uploadTask.cancel()
            }
        }.catch {
            // Exceptions that close the flow, such as one from getFileUploadTask, reach the
            // collector as an Error item rather than being thrown.
            emit(FileUploadProgress.Error(it))
        }
    }

    override suspend fun delete(identifier: String) {
        val fileRef = storage.reference.child(identifier)
        fileRef.delete().await()
    }

    override suspend fun downloadUrl(
        identifier: String,
        expiryMillis: Long?
    ): String? {
        return try {
            val fileRef = storage.reference.child(identifier)
            val downloadUrl = fileRef.downloadUrl.await()
            downloadUrl.toString()
        } catch (e: Exception) {
            // Rethrow cancellation so the calling coroutine still stops; any other failure, such
            // as a missing file, yields null instead of throwing.
            if (e is CancellationException) throw e
            null
        }
    }

    private fun getFileUploadTask(
        source: StorageSource,
        destination : FileDestination,
        options: UploadOptions
    ): Pair<UploadTask, StorageReference> {
        val storageRef = storage.reference.child(destination.fullPath)

        val metaData = StorageMetadata.Builder()
            .setContentType(options.contentType)

        // Add all metadata entries
        options.metadata.forEach { (key, value) ->
            metaData.setCustomMetadata(key, value)
        }

        val metadata = metaData.build()

        val uploadTask = when (source) {
            is StorageSource.ByteArraySource -> {
                storageRef.putBytes(source.bytes, metadata)
            }
            is StorageSource.FileSource -> {
                storageRef.putFile(Uri.fromFile(File(source.path)), metadata)
            }
        }
        // The reference is returned too, so the success listener can request its download URL.
        return Pair(uploadTask, storageRef)
    }
}
