package com.pellalix.kmpstorage.local

import com.pellalix.kmpstorage.core.Storage

/**
 * Creates a Local filesystem storage for Android.
 *
 * @return A [Storage] instance.
 */
actual fun localStorage(): Storage {
    // Android actual of localStorage(); each call returns a new LocalStorage rather than a shared
    // one.
    return LocalStorage()
}
