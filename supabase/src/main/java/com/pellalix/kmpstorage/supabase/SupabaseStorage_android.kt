/*
 * Android's actual factory, which returns a bucket-backed SupabaseStorage.
 */
package com.pellalix.kmpstorage.supabase

import com.pellalix.kmpstorage.core.Storage

actual fun supabaseStorage(supabaseUrl: String, supabaseKey: String, bucketName: String): Storage =
    SupabaseStorage(supabaseUrl, supabaseKey, bucketName)
