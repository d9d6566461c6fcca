package com.pellalix.kmpstorage.firebase

import com.pellalix.kmpstorage.core.Storage
import com.pellalix.kmpstorage.core.StorageProvider

/**
 * Storage Provider for Firebase Storage. Make sure to add gradle depedency with firebase-storage in your android project
 * This implementation only works on Android platform.
 *
 * @param bucketName Optional parameter to specify the name of your bucket.
 * Bucket name can be obtained through `gs://` call of storage/bucket/ on the web console click on files
 *
 * @property name Name of the StorageProvider.
 */
public class FirebaseStorageProvider(private val bucketName: String? = null) : StorageProvider {

    /**
     * Every provider instance reports the same fixed name.
     */
    override val name: String = FirebaseStorageProvider.NAME

    /**
     * The storage instance is created once, when the provider is constructed.
     */
    override val storage: Storage = firebaseStorage(bucketName)

    internal companion object {
        const val NAME = "firebase"
    }

}
