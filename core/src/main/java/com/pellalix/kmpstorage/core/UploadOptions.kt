/*
 * Content type and optional custom metadata sent with each upload.
 */
package com.pellalix.kmpstorage.core

data class UploadOptions(
    val contentType: String,
    val metadata: Map<String, String> = emptyMap()
)
