/*
 * Exercises EventRepository and the backup export against a real database and files directory
 * under Robolectric. The tests cover a cover image from staging to removal, list order under date,
 * manual and pinned ordering, the one-time seeding of sample events, and the contents of the
 * exported backup zip. Each test gets a fresh application. tearDown clears the process-wide store
 * after every test, so the next one opens its own database.
 */
package plan.jiyiho.cn.daymark.data

import android.app.Application
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipInputStream
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EventRepositoryTest {
    /**
     * JUnit builds a new instance for each test, so context and repo always belong to that test's
     * own application.
     */
    private val context: Application = RuntimeEnvironment.getApplication()
    private val repo = EventRepository(context)

    /**
     * Without this, the next test would reuse a database helper opened on the previous
     * application's data directory.
     */
    @After fun tearDown() = resetStore()

    private fun ids() = runBlocking { repo.list().map { it.id } }

    @Test fun coverIsCommittedWithTheEventAndRemovedWhenDropped() = runBlocking {
        val bytes = "jpeg-bytes".toByteArray()
        val staged = stagedImage(context, bytes)
        // Saving with a staged image moves it into the media store: one media row, the event
        // pointing at it, the bytes under filesDir/media, and the staging file gone.
        val saved = repo.save(testEvent("a"), staged, dropCover = false)

        val cover = repo.media().single()
        assertEquals(cover.id, repo.find("a")!!.coverMediaId)
        assertEquals(saved.coverMediaId, cover.id)
        val file = MediaFiles.absolute(context, cover.relativePath)!!
        assertArrayEquals(bytes, file.readBytes())
        assertTrue(file.path.startsWith(File(context.filesDir, "media").path))
        assertFalse("staging copy is dropped once the row is in", staged.file.exists())

        // dropCover = true with no incoming image clears the cover: the link, the media row and
        // the file all go.
        repo.save(saved, incoming = null, dropCover = true)
        assertNull(repo.find("a")!!.coverMediaId)
        assertTrue(repo.media().isEmpty())
        assertFalse(file.exists())
    }

    @Test fun listPinReorderAndDelete() = runBlocking {
        repo.save(testEvent("a", daysAhead = 5))
        repo.save(testEvent("b", daysAhead = 10))
        repo.save(testEvent("c", daysAhead = 20))
        // In date order, 5, 10 and 20 days ahead give a, b, c.
        assertEquals(listOf("a", "b", "c"), ids())

        repo.reorder(listOf("c", "a", "b"))
        assertTrue(repo.isManualOrder())
        // A new event in manual order goes after the last one, whatever its date.
        repo.save(testEvent("d", daysAhead = 1))
        assertEquals(listOf("c", "a", "b", "d"), ids())

        // Pinning moves b to the front while the others keep their manual order.
        repo.save(repo.find("b")!!.copy(pinned = true))
        assertEquals(listOf("b", "c", "a", "d"), ids())

        repo.delete("a")
        assertNull(repo.find("a"))
        assertEquals(listOf("b", "c", "d"), ids())

        repo.resetOrder()
        assertFalse(repo.isManualOrder())
        // Back in date order, pinned b still leads, then d at 1 day and c at 20 days; a is
        // deleted.
        assertEquals(listOf("b", "d", "c"), ids())
    }

    @Test fun samplesArePlantedOnceIntoAnEmptyStore() = runBlocking {
        repo.seedSamplesIfNeeded()
        val seeded = repo.list()
        // An empty store receives five samples, each one recognised by its seed key.
        assertEquals(5, seeded.size)
        assertTrue(seeded.all { SampleEvents.seedKey(it.title, it.templateId, it.mode.wire) != null })

        repo.delete(seeded.first().id)
        // Seeding again after a delete leaves the count at 4.
        repo.seedSamplesIfNeeded()
        assertEquals("a deleted sample stays deleted", 4, repo.list().size)
    }

    @Test fun samplesSkipAStoreThatAlreadyHasEvents() = runBlocking {
        repo.save(testEvent("mine"))
        repo.seedSamplesIfNeeded()
        assertEquals(listOf("mine"), ids())
    }

    @Test fun backupZipHoldsManifestDatabaseAndMedia() = runBlocking {
        val bytes = "cover".toByteArray()
        repo.save(testEvent("a"), stagedImage(context, bytes), dropCover = false)
        val cover = repo.media().single()
        // A leftover .tmp file in the media folder must not be exported; the expected entry set
        // below leaves it out.
        File(context.filesDir, "media/partial.jpg.tmp").writeText("half")
        val target = Uri.parse("content://test/backup.daymark")
        val out = ByteArrayOutputStream()
        // Writes to this content Uri go into out, so the zip can be read back from memory.
        shadowOf(context.contentResolver).registerOutputStream(target, out)

        BackupExport.export(context, target)

        val entries = ZipInputStream(out.toByteArray().inputStream()).use { zip ->
            generateSequence { zip.nextEntry }.associate { it.name to zip.readBytes() }
        }
        assertEquals(setOf("manifest.json", "daymark.db", "media/${cover.relativePath}"), entries.keys)
        assertArrayEquals(bytes, entries["media/${cover.relativePath}"])
        val manifest = JSONObject(String(entries["manifest.json"]!!))
        assertEquals("daymark", manifest.getString("app"))
        assertEquals(1L, manifest.getJSONObject("counts").getLong("events"))
        assertEquals(1L, manifest.getJSONObject("counts").getLong("media"))
        // The database entry must start with the 15-character SQLite header text, so the database
        // file itself is exported.
        assertEquals("SQLite format 3", String(entries["daymark.db"]!!, 0, 15))
    }
}
