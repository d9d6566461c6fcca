package com.pellalix.kmpstorage.supabase

import com.pellalix.kmpstorage.core.Storage

/**
 * Creates a Storage on the bucket [bucketName] of the Supabase project at [supabaseUrl].
 */
expect fun supabaseStorage(supabaseUrl: String, supabaseKey: String, bucketName: String): Storage
