package com.pellalix.kmpstorage.firebase

import com.pellalix.kmpstorage.core.Storage

/**
 * Creates a Storage that saves files to Firebase Storage.
 * @param bucketName Pass the bucket name. Pass null to get default project bucket.
 */
public expect fun firebaseStorage(bucketName: String?): Storage
