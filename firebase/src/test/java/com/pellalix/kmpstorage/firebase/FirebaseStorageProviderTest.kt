/*
 * Tests the Firebase-backed Storage under Robolectric, with one bucket shared by all tests. It
 * uploads 20,000 random bytes from memory and from a temp file, checks the items and the stored
 * bytes, then deletes and expects a null URL. A source file that does not exist must end the flow
 * with an Error item.
 */
package com.pellalix.kmpstorage.firebase

import com.pellalix.kmpstorage.core.FileDestination
import com.pellalix.kmpstorage.core.FileUploadProgress
import com.pellalix.kmpstorage.core.StorageResult
import com.pellalix.kmpstorage.core.StorageSource
import com.pellalix.kmpstorage.core.UploadOptions
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.net.URL
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class FirebaseStorageProviderTest {
    private val storage = FirebaseStorageProvider("test-bucket").storage
    private val bytes = Random.nextBytes(20_000)
    private val options = UploadOptions("image/png", mapOf("owner" to "test"))

    @Test
    fun uploadsBytesAndFileWithProgress() = runBlocking {
        val file = File.createTempFile("source", ".png").apply { writeBytes(bytes) }
        for (source in listOf(StorageSource.ByteArraySource(bytes), StorageSource.FileSource(file.path))) {
            val items = storage.uploadWithProgress(source, FileDestination("images/a.png"), options).toList()
            // The size check makes sure at least one Progress item came before the last item, and
            // every item but the last must be Progress.
            assertTrue(items.size > 1 && items.dropLast(1).all { it is FileUploadProgress.Progress })
            val result = (items.last() as FileUploadProgress.Completed).result
            // The expected result copies downloadUrl from the actual one, so this checks only
            // path, content type and the 20,000-byte size; the next line checks the URL by reading
            // the bytes back from it.
            assertEquals(StorageResult("images/a.png", result.downloadUrl, "image/png", 20_000), result)
            assertArrayEquals(bytes, URL(result.downloadUrl).readBytes())
        }
        // upload returns the flow's last item, and its URL must match what downloadUrl gives for
        // the same path.
        val completed = storage.upload(StorageSource.ByteArraySource(bytes), FileDestination("images/b.png"), options)
        assertEquals(storage.downloadUrl("images/b.png"), (completed as FileUploadProgress.Completed).result.downloadUrl)
    }

    @Test
    fun deleteRemovesObjectAndItsUrl() = runBlocking {
        storage.upload(StorageSource.ByteArraySource(bytes), FileDestination("docs/c.bin"), options)
        storage.delete("docs/c.bin")
        // After delete, the lookup fails; downloadUrl catches that failure and returns null.
        assertNull(storage.downloadUrl("docs/c.bin"))
    }

    @Test
    fun missingSourceFileGivesErrorItem() = runBlocking {
        val items = storage.uploadWithProgress(
            StorageSource.FileSource("/no/such/file.png"), FileDestination("images/d.png"), options
        ).toList()
        // Reading the missing file fails inside the upload task, and the failure listener turns
        // that into the flow's last item.
        assertTrue(items.last() is FileUploadProgress.Error)
    }
}
