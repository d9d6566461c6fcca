/*
 * Tests the HTTP storage providers against the in-process ImgBB-style server, which is started
 * once for the class. A SimpleHttpStorageProvider with its own response parser uploads from bytes
 * and from a file, reads the content back, then deletes it. The ImgBB helper must pass the parsed
 * data to its callback, and with an empty key it must give an Error item and never call back.
 */
package com.pellalix.kmpstorage.http

import com.pellalix.kmpstorage.core.FileDestination
import com.pellalix.kmpstorage.core.FileUploadProgress
import com.pellalix.kmpstorage.core.StorageSource
import com.pellalix.kmpstorage.core.UploadOptions
import com.pellalix.kmpstorage.http.extensions.ImgBBData
import com.pellalix.kmpstorage.http.extensions.imgBBStorageProvider
import com.pellalix.kmpstorage.stubs.ImgBBServer
import io.ktor.client.statement.bodyAsText
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

class SimpleHttpStorageProviderTest {
    /**
     * The server takes a free port, so the base URL is built from the port it actually bound.
     */
    private val baseUrl = "http://127.0.0.1:${server.address.port}/1"
    /**
     * 12 characters repeated 10,000 times gives 120,000 bytes; the text is kept so downloadUrl's
     * answer can be compared with it.
     */
    private val text = "image bytes ".repeat(10_000)
    private val bytes = text.toByteArray()
    private val options = UploadOptions("image/png", mapOf("album" to "holidays"))

    @Test
    fun simpleHttpUploadsBytesAndFileThenGivesUrlAndDeletes() = runBlocking {
        val storage = SimpleHttpStorageProvider(
            SimpleHttpStorageProvider.Config(
                uploadUrl = "$baseUrl/upload?key=secret",
                uploadFileKey = "image",
                uploadResponseParser = { response ->
                    val url = Regex("\"url\":\"([^\"]+)\"").find(response.bodyAsText())!!.groupValues[1]
                    object : SimpleHttpUploadResponse {
                        override val downloadUrl = url
                    }
                },
            )
        ).storage
        val file = File.createTempFile("image", ".png").apply { writeBytes(bytes) }
        for (source in listOf(StorageSource.ByteArraySource(bytes), StorageSource.FileSource(file.path))) {
            val items = storage.uploadWithProgress(source, FileDestination("photos/a.png"), options).toList()
            assertTrue(items.size > 1 && items.dropLast(1).all { it is FileUploadProgress.Progress })
            val url = (items.last() as FileUploadProgress.Completed).result.downloadUrl!!
            assertArrayEquals(bytes, URL(url).readBytes())
            // downloadUrl is given the URL itself as identifier, and the test expects the body
            // stored there, here the uploaded text.
            assertEquals(text, storage.downloadUrl(url))
            // delete also takes the URL; the server drops the image on DELETE, so the GET that
            // follows answers 404.
            storage.delete(url)
            assertEquals(404, (URL(url).openConnection() as HttpURLConnection).responseCode)
        }
    }

    @Test
    fun imgBBUploadsWithExpirationAndCallsBack() = runBlocking {
        var uploaded: ImgBBData? = null
        // The second argument is 600, and the lambda keeps the ImgBBData it is given so its url
        // can be compared with the result.
        val storage = imgBBStorageProvider("secret", 600, baseUrl) { uploaded = it }.storage
        val result = storage.upload(StorageSource.ByteArraySource(bytes), FileDestination("photos/b.png"), options)
        val url = (result as FileUploadProgress.Completed).result.downloadUrl
        assertEquals(uploaded?.url, url)
        assertArrayEquals(bytes, URL(url).readBytes())
    }

    @Test
    fun imgBBWithEmptyTokenGivesErrorAndNoCallback() = runBlocking {
        var called = false
        // The server answers 400 when the key query value is empty, so the upload must end in
        // Error before any callback.
        val storage = imgBBStorageProvider("", baseUrl = baseUrl) { called = true }.storage
        val result = storage.upload(StorageSource.ByteArraySource(bytes), FileDestination("photos/c.png"), options)
        assertTrue(result is FileUploadProgress.Error)
        assertFalse(called)
    }

    companion object {
        /**
         * One server on a free port serves every test in the class.
         */
        private val server = ImgBBServer.start(0)
    }
}
