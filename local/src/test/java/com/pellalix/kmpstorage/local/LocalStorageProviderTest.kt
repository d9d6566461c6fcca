/*
 * Tests on-device storage with real files in a new temp folder. It uploads 20,000 random bytes
 * from memory and from a file, checks the Completed item against downloadUrl, reads the bytes
 * back, then deletes the file. A source file that does not exist must give an Error result.
 */
package com.pellalix.kmpstorage.local

import com.pellalix.kmpstorage.core.FileDestination
import com.pellalix.kmpstorage.core.FileUploadProgress
import com.pellalix.kmpstorage.core.StorageResult
import com.pellalix.kmpstorage.core.StorageSource
import com.pellalix.kmpstorage.core.UploadOptions
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import java.net.URI
import java.nio.file.Files
import kotlin.random.Random

class LocalStorageProviderTest {
    private val storage = LocalStorageProvider().storage
    private val folder = Files.createTempDirectory("local").toFile()
    private val bytes = Random.nextBytes(20_000)
    private val options = UploadOptions("image/png")

    @Test
    fun uploadsBytesAndFileThenGivesUrlAndDeletes() = runBlocking {
        val file = File(folder, "source.png").apply { writeBytes(bytes) }
        for (source in listOf(StorageSource.ByteArraySource(bytes), StorageSource.FileSource(file.path))) {
            // The destination is a full path inside the temp folder, and the same path is checked
            // on disk after delete.
            val path = "$folder/photos/a.png"
            val items = storage.uploadWithProgress(source, FileDestination(path), options).toList()
            assertTrue(items.size > 1 && items.dropLast(1).all { it is FileUploadProgress.Progress })
            val url = storage.downloadUrl(path)!!
            // The whole Completed item is compared, URL included, so it must equal what
            // downloadUrl returns for the same path.
            assertEquals(FileUploadProgress.Completed(StorageResult(path, url, "image/png", 20_000)), items.last())
            // The URL is read back through File(URI), so it has to be a file: URI of the stored
            // bytes.
            assertArrayEquals(bytes, File(URI(url)).readBytes())
            storage.delete(path)
            assertFalse(File(path).exists())
        }
    }

    @Test
    fun missingSourceFileGivesErrorItem() = runBlocking {
        // upload returns the flow's last item, which must be Error when the source file is absent.
        val result = storage.upload(StorageSource.FileSource("$folder/none.png"), FileDestination("$folder/b.png"), options)
        assertTrue(result is FileUploadProgress.Error)
    }
}
