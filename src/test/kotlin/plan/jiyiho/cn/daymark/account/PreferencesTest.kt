/*
 * Tests the preference pages reached from the Me tab. It covers general settings stored as
 * EventRepository meta keys, the widget and device counts, temp-file cleanup and backup export on
 * the storage page, and the account sections for blocks, privacy, login devices and update checks.
 * Each test launches MainActivity and navigates by visible text. It then checks the result where
 * it lands: repository meta, the cache directory, the bytes written to a registered output stream,
 * or the server API.
 */
package plan.jiyiho.cn.daymark.account

import android.app.Activity
import android.content.Intent
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipInputStream
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import plan.jiyiho.cn.daymark.data.BackupExport
import plan.jiyiho.cn.daymark.data.EventRepository
import plan.jiyiho.cn.daymark.data.stagedImage
import plan.jiyiho.cn.daymark.data.testEvent

@RunWith(RobolectricTestRunner::class)
class PreferencesTest : AccountUiTest() {

    /**
     * Reads one meta value through a new EventRepository, blocking, so it can be polled inside
     * waitUntil.
     */
    private fun meta(key: String) = runBlocking { EventRepository(context).meta(key) }

    @Test fun generalSettingsAreStoredWhereWidgetsAndRemindersReadThem() {
        launch()
        openMe()
        tap("偏好设置")
        tap("通用")
        tap("深色")
        tap("静音")
        tap("3 天")
        // The three choices are saved asynchronously, so the test polls until all three keys hold
        // the chosen values together.
        compose.waitUntil(30_000) { meta("theme") == "dark" && meta("reminder_channel") == "silent" && meta("reminder_default_advance") == "3" }
    }

    @Test fun theWidgetAndDeviceCountsShowOnOpening() {
        launchSignedIn(signUp("ana"))
        openMe()
        tap("偏好设置")
        // Signing up created a single session, so one device is expected; no widget was placed, so
        // zero widgets.
        waitText("0 个")
        waitText("1 台")
    }

    @Test fun storageClearsTempFiles() {
        // A 4096-byte file in the cache directory should show as "4.0 KB", and as "0 B" after
        // cleanup.
        val temp = File(context.cacheDir, "leftover.tmp").apply { writeBytes(ByteArray(4096)) }
        launch()
        openMe()
        tap("偏好设置")
        tap("储存空间")
        waitText("临时文件 · 4.0 KB")
        tap("清理")
        tap("清理")
        waitText("临时文件 · 0 B")
        assertFalse(temp.exists())
    }

    @Test fun storageExportsABackupToTheCreatedDocument() {
        val repo = EventRepository(context)
        val photo = "photo".toByteArray()
        runBlocking {
            repo.save(testEvent("a"), stagedImage(context, photo), dropCover = false)
            repo.save(testEvent("b"))
        }
        // The backup is expected to hold the event's one media file under "media/" followed by its
        // relative path.
        val photoEntry = "media/" + runBlocking { repo.media() }.single().relativePath
        val target = Uri.parse("content://docs/backup.daymark")
        val out = ByteArrayOutputStream()
        // Only the target Uri has an output stream registered, so writes to it land in out.
        // gone.daymark has none, and writing there must end in the failure toast.
        shadowOf(context.contentResolver).registerOutputStream(target, out)
        launch().use { app ->
            openMe()
            tap("偏好设置")
            tap("储存空间")
            // The system picker answers with the document it created; one nothing can open fails.
            for ((uri, outcome) in listOf(Uri.parse("content://docs/gone.daymark") to "无法写入所选位置", target to "备份已导出")) {
                tap("导出")
                app.onActivity {
                    val asked = shadowOf(it).nextStartedActivityForResult.intent
                    // The create-document request must carry BackupExport.MIME as its type and
                    // suggest a title ending in ".daymark".
                    assertEquals(BackupExport.MIME to true, asked.type to asked.getStringExtra(Intent.EXTRA_TITLE)!!.endsWith(".daymark"))
                    shadowOf(it).receiveResult(asked, Activity.RESULT_OK, Intent().setData(uri))
                }
                // waitForIdle inside the condition lets the write and its toast run before the
                // latest toast text is compared.
                compose.waitUntil(30_000) { compose.waitForIdle(); ShadowToast.getTextOfLatestToast() == outcome }
            }
        }
        // Collects every zip entry as name to bytes; the sequence ends when nextEntry returns
        // null.
        val entries = ZipInputStream(out.toByteArray().inputStream()).use { zip ->
            generateSequence { zip.nextEntry }.associate { it.name to zip.readBytes() }
        }
        val counts = JSONObject(String(entries.getValue("manifest.json"))).getJSONObject("counts")
        // The app adds its centenary sample to the two events on the first launch.
        assertEquals(3L to 1L, counts.getLong("events") to counts.getLong("media"))
        // An SQLite database file begins with this header string, so the entry must be the
        // database file itself.
        assertEquals("SQLite format 3", String(entries.getValue("daymark.db"), 0, 15))
        assertArrayEquals(photo, entries[photoEntry])
    }

    @Test fun accountSectionsUnblockPrivacyDevicesAndAbout() {
        val troll = signUp("troll")
        val ana = signUp("ana")
        runBlocking {
            api.block(ana.token, troll.user.id)
            // These two logins, added to the sign-up session, give ana three login devices.
            repeat(2) { api.login("ana", "secret1") }
        }
        // Records the server's meta request count, so the update check can be detected later as
        // new requests.
        val metaBefore = server.metaRequests
        launchSignedIn(ana).use { app ->
            openMe()
            tap("偏好设置")
            tap("黑名单")
            waitText("troll")
            tap("取消拉黑")
            compose.waitUntil(30_000) { runBlocking { api.blocks(ana.token) }.isEmpty() }
            back(app)

            tap("隐私")
            tap("只显示省份")
            compose.waitUntil(30_000) { runBlocking { api.me(ana.token) }.regionPrivacy == "province" }
            back(app)

            // Three devices: a favourite stays when the others are signed out, then goes on its own.
            tap("登录设备管理")
            waitText("3 台设备在登录")
            // Index 1 marks the second listed device as a favourite.
            tap("设为常用", 1)
            waitText("1 台常用")
            // Signing out the other non-favourite device leaves 3 − 1 = 2. The next two taps then
            // sign out the favourite on its own, leaving 1.
            tap("退出其他 1 台")
            tap("全部退出")
            waitText("2 台设备在登录")
            tap("退出")
            tap("退出")
            waitText("1 台设备在登录")
            assertEquals(1, runBlocking { api.loginDevices(ana.token) }.devices.size)
            back(app)

            tap("关于")
            tap("检查更新")
            // The check counts as done only after at least two more meta requests than before
            // launch.
            compose.waitUntil(30_000) { server.metaRequests > metaBefore + 1 }
        }
    }
}
