/*
 * Tests the Supabase-backed Storage on bucket photos against the in-process server, which is
 * started once for the class. Uploads of 100,000 random bytes from memory and from a file must be
 * served at the public URL. A URL with an expiry must be signed and must serve the object, and
 * after delete the plain URL gives 404. A missing source file must give a single Error item and
 * store nothing.
 */
package com.pellalix.kmpstorage.supabase

import com.pellalix.kmpstorage.core.FileDestination
import com.pellalix.kmpstorage.core.FileUploadProgress
import com.pellalix.kmpstorage.core.StorageResult
import com.pellalix.kmpstorage.core.StorageSource
import com.pellalix.kmpstorage.core.UploadOptions
import com.pellalix.kmpstorage.stubs.SupabaseServer
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlin.random.Random

class SupabaseStorageProviderTest {
    /**
     * The project URL points at the local server's free port; anon-key and photos are the key and
     * the bucket.
     */
    private val storage = SupabaseStorageProvider("http://127.0.0.1:${server.address.port}", "anon-key", "photos").storage
    private val bytes = Random.nextBytes(100_000)
    private val options = UploadOptions("image/png")

    @Test
    fun uploadsBytesAndFileServedAtPublicUrl() = runBlocking {
        val file = File.createTempFile("image", ".png").apply { writeBytes(bytes) }
        for (source in listOf(StorageSource.ByteArraySource(bytes), StorageSource.FileSource(file.path))) {
            val items = storage.uploadWithProgress(source, FileDestination("a/b.png"), options).toList()
            assertTrue(items.size > 1 && items.dropLast(1).all { it is FileUploadProgress.Progress })
            // With no expiry, the test expects the public URL, which the server serves to any GET
            // while the object exists.
            val url = storage.downloadUrl("a/b.png")
            // The whole Completed item is compared, so its URL must equal the public URL and its
            // size must be 100,000 bytes.
            assertEquals(FileUploadProgress.Completed(StorageResult("a/b.png", url, "image/png", 100_000)), items.last())
            assertArrayEquals(bytes, URL(url).readBytes())
        }
    }

    @Test
    fun signedUrlServesObjectAndDeleteRemovesIt() = runBlocking {
        assertTrue(storage.upload(StorageSource.ByteArraySource(bytes), FileDestination("c.png"), options) is FileUploadProgress.Completed)
        // With an expiry, the server issues a token tied to this object key and an expiry time,
        // and serves the bytes only while that token is still valid.
        assertArrayEquals(bytes, URL(storage.downloadUrl("c.png", 60_000)).readBytes())
        storage.delete("c.png")
        // The public path is allowed, but the object is gone, so the server answers 404 rather
        // than 400.
        assertEquals(404, (URL(storage.downloadUrl("c.png")).openConnection() as HttpURLConnection).responseCode)
    }

    @Test
    fun missingSourceFileGivesErrorAndNoObject() = runBlocking {
        val items = storage.uploadWithProgress(StorageSource.FileSource("no/such.png"), FileDestination("x.png"), options).toList()
        // single() fails if any Progress item came before the Error, or if there was more than one
        // item.
        assertTrue(items.single() is FileUploadProgress.Error)
        // Nothing was stored under x.png, so its public URL answers 404.
        assertEquals(404, (URL(storage.downloadUrl("x.png")).openConnection() as HttpURLConnection).responseCode)
    }

    companion object {
        /**
         * The server is shared by every test; the storage field reads its port.
         */
        private val server = SupabaseServer.start(0)
    }
}
