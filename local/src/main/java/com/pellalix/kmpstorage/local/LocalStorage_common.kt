package com.pellalix.kmpstorage.local

import com.pellalix.kmpstorage.core.Storage

/**
 * Creates a Storage that keeps files on this device's file system.
 */
expect fun localStorage(): Storage
