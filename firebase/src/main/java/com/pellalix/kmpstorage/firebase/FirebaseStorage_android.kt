package com.pellalix.kmpstorage.firebase

import com.pellalix.kmpstorage.core.Storage

/**
 * Function to create firebaseStorage for Android
 * @param bucketName Pass the bucket name. Pass null to get default project bucket.
 */
public actual fun firebaseStorage(bucketName: String?): Storage = FirebaseStorage(bucketName)
