/*
 * Describes the result of an upload: a nullable download URL and a path that is null unless
 * overridden.
 */
package com.pellalix.kmpstorage.http

interface SimpleHttpUploadResponse {
    val downloadUrl: String?
    val path: String?
        get() = null
}
