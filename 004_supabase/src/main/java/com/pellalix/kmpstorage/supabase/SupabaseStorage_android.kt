package com.pellalix.kmpstorage.supabase

import com.pellalix.kmpstorage.core.Storage

/**
 * Android actual of the factory; every call creates a new SupabaseStorage.
 */
actual fun supabaseStorage(): Storage = SupabaseStorage()
