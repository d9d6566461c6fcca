package com.pellalix.kmpstorage.http.extensions

import kotlinx.serialization.Serializable

/**
 * ImgBB's answer to an upload: a status, 200 when accepted, and the image's data.
 */
@Serializable
class ImgBBResponse(val status: Int, val data: ImgBBData)

@Serializable
data class ImgBBData(val url: String)
