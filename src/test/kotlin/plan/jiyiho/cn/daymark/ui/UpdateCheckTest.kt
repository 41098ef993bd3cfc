/*
 * Exercises the in-app update flow against StandInServer. MainActivity asks the server for release
 * metadata on launch. A newer release opens a dialog whose button downloads the APK into
 * files/updates, and "安装" hands it to the installer with an ACTION_VIEW intent through the app's
 * FileProvider. Each test starts its own server when the instance is built and stops it in
 * tearDown. A separate case checks isNewerThan's version-name comparison.
 */
package plan.jiyiho.cn.daymark.ui

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import daymark.stubs.StandInServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import plan.jiyiho.cn.daymark.MainActivity
import plan.jiyiho.cn.daymark.data.SampleEvents
import plan.jiyiho.cn.daymark.data.resetStore
import plan.jiyiho.cn.daymark.data.update.UpdateRelease
import plan.jiyiho.cn.daymark.data.update.isNewerThan

@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context: Application = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new instance per test, so every test gets a fresh server.
     */
    private val server = StandInServer().start()

    @After fun tearDown() {
        server.stop()
        resetStore()
    }

    private fun waitForText(text: String) =
        compose.waitUntil(30_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test fun newerReleaseIsOfferedDownloadedAndHandedToTheInstaller() {
        // The release offered is version "9.9.0", build 99, with a 4096-byte payload; only its
        // length is checked.
        server.release = StandInServer.Release("9.9.0", 99, listOf("更顺手的小组件"), ByteArray(4096) { it.toByte() })
        // Lets the app request package installs, so the install step can start.
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        ActivityScenario.launch(MainActivity::class.java).use {
            waitForText("发现新版本")
            compose.onNodeWithText("9.9.0").assertExists()
            compose.onNodeWithText("立即更新").performClick()
            waitForText("安装")
            // The download is saved under files/updates, named after the version.
            assertEquals(4096L, context.filesDir.resolve("updates/daymark-9.9.0.apk").length())
            compose.onNodeWithText("安装").performClick()
            val install = shadowOf(context).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, install.action)
            assertEquals("application/vnd.android.package-archive", install.type)
            // The APK goes out as a content URI under the app's FileProvider authority.
            assertEquals("plan.jiyiho.cn.daymark.fileprovider", install.data!!.authority)
        }
    }

    @Test fun withoutBuildNumbersTheVersionNamesAreComparedPieceByPiece() {
        // Both builds are 0, so the comparison falls back to the names, piece by numeric piece.
        // Since 10 > 9, "1.10.0" beats "1.9.2", though a plain string compare would say the
        // opposite.
        fun release(name: String) = UpdateRelease(name, 0, emptyList(), "", 0, null, null)
        assertTrue(release("1.10.0").isNewerThan(0, "1.9.2"))
        assertFalse(release("1.9.2").isNewerThan(0, "1.10.0"))
    }

    @Test fun theInstalledVersionShowsNoDialog() {
        ActivityScenario.launch(MainActivity::class.java).use {
            waitForText(SampleEvents.build(context).first().title)
            // Once the server has seen a metadata request, the short sleep and idle give its reply
            // time to raise a dialog before asserting none appeared.
            compose.waitUntil(30_000) { server.metaRequests > 0 }
            Thread.sleep(300)
            compose.waitForIdle()
            assertTrue(compose.onAllNodesWithText("发现新版本").fetchSemanticsNodes().isEmpty())
        }
    }
}
