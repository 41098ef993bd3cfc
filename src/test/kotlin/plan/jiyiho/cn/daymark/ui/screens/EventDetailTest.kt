/*
 * Exercises an event's detail screen through helpers inherited from EventsUiTest: pinning,
 * fullscreen, deleting from its menu, the photo sheet and the poster. Each test launches the app,
 * opens a detail, acts through the UI and then waits, through until, for the stored event or media
 * to change. Rotation is done by hand with Robolectric qualifiers because the test environment
 * does not turn the screen itself. The poster test runs with native graphics and a registered
 * output stream, so a real PNG is written and can be decoded and measured.
 */
package plan.jiyiho.cn.daymark.ui.screens

import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** The Detail: pin, fullscreen, delete from its menu, the photo sheet's rules, and the poster. */
class EventDetailTest : EventsUiTest() {
    @Test fun detailTogglesPinAndFullscreenAndDeletesFromItsMenu() {
        launch().use {
            openDetail()
            compose.onNodeWithContentDescription("置顶").performClick()
            // Waits for the stored pinned flag first, then for the button to be relabelled, before
            // clicking it again.
            until { event(voyager.id).pinned }
            until { compose.onAllNodes(hasContentDescription("取消置顶")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithContentDescription("取消置顶").performClick()
            until { !event(voyager.id).pinned }
            compose.onNodeWithContentDescription("全屏查看").performClick()
            // Fullscreen hides 存为图片, which is used here as the sign that fullscreen is on.
            waitGone("存为图片")
            // Fullscreen turns a portrait phone to landscape; the detail stays through the turn.
            it.onActivity { a -> assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.requestedOrientation) }
            // The qualifier change stands in for the rotation that the landscape request would
            // cause on a device.
            RuntimeEnvironment.setQualifiers("+land")
            waitFor("DAYMARK")
            it.onActivity { a -> a.onBackPressedDispatcher.onBackPressed() }
            compose.waitForIdle()
            // Leaving fullscreen has to hand the orientation back to the system.
            it.onActivity { a -> assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, a.requestedOrientation) }
            RuntimeEnvironment.setQualifiers("+port")
            waitFor("存为图片")
            compose.onNodeWithContentDescription("更多").performClick()
            click("删除")
            // The second 删除 is the confirmation dialog's button.
            click("删除", 1)
            waitFor("记录")
            until { stored().none { e -> e.id == voyager.id } }
            assertEquals(0, count(voyager.title))
        }
    }

    @Test fun photoSheetSetsAndClearsEachPhotoAndEachSliderWritesItsOwnBlurOnRelease() {
        launch().use { scenario ->
            openDetail()
            click("更换背景")
            click("照片", 0)
            answer(scenario, picture("page.jpg"))
            waitFor("替换")
            assertTrue(runBlocking { repo.media() }.any { m -> m.kind == "backdrop" && m.eventId == voyager.id })
            // No cover yet: the card's 照片 picks one and fills the card with it.
            click("照片", 0)
            answer(scenario, picture("card.jpg"))
            // Both rows now carry a photo, so each shows its own 替换 and 模糊.
            until { count("替换") == 2 && count("模糊") == 2 }
            assertTrue(event(voyager.id).coverAsCard)
            // Row 0 is the page photo's slider and row 1 the card photo's.
            for ((row, page) in listOf(0 to true, 1 to false)) {
                val was = event(voyager.id)
                node("模糊", row).performTouchInput {
                    val y = centerY
                    // Pressing 20dp past the right edge and dragging to 14dp moves the slider
                    // without releasing; the equality check after it shows that nothing is stored
                    // until release.
                    down(Offset(width + 20.dp.toPx(), y))
                    moveTo(Offset(width + 14.dp.toPx(), y))
                }
                compose.waitForIdle()
                assertEquals(was, event(voyager.id))
                node("模糊", row).performTouchInput { up() }
                until { event(voyager.id) != was }
                val now = event(voyager.id)
                // Only the released slider's blur changes; the other photo's blur must stay as it
                // was.
                assertNotEquals(if (page) was.pagePhotoBlur else was.cardPhotoBlur, if (page) now.pagePhotoBlur else now.cardPhotoBlur)
                assertEquals(if (page) was.cardPhotoBlur else was.pagePhotoBlur, if (page) now.cardPhotoBlur else now.pagePhotoBlur)
            }
            // 纸色 clears: the page photo goes, the card stops using the cover (which stays).
            click("纸色", 0)
            until { runBlocking { repo.media() }.none { m -> m.kind == "backdrop" } }
            click("纸色", 1)
            until { !event(voyager.id).coverAsCard }
            // The cover media is kept even though the card no longer shows it.
            assertNotNull(event(voyager.id).coverMediaId)
        }
    }

    // The poster copies the card as drawn, so this one needs real drawing.
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun posterIsSavedToTheGalleryAndShared() {
        // PixelCopy under Robolectric draws the window as the hardware renderer would (cleared in tearDown).
        System.setProperty("robolectric.pixelCopyRenderMode", "hardware")
        // The shadow resolver records inserts and updates, and the output stream registered below
        // receives what is written to that URI.
        val resolver = shadowOf(context.contentResolver)
        val png = ByteArrayOutputStream()
        resolver.registerOutputStream(Uri.parse("content://media/external_primary/images/media/1"), png)
        launch().use {
            openDetail()
            click("存为图片")
            click("保存到相册")
            until { ShadowToast.getTextOfLatestToast() != null }
            assertEquals("已保存到相册", ShadowToast.getTextOfLatestToast())
            val row = resolver.insertStatements.single().contentValues
            assertEquals("Pictures/Daymark", row.getAsString(MediaStore.Images.Media.RELATIVE_PATH))
            // The row is inserted pending and then updated with IS_PENDING 0 once the image has
            // been written.
            assertEquals(0, resolver.updateStatements.single().contentValues.getAsInteger(MediaStore.Images.Media.IS_PENDING))
            val saved = BitmapFactory.decodeByteArray(png.toByteArray(), 0, png.size())
            // A decodable bitmap larger than 100 by 100 shows that real pixels were copied.
            assertTrue(saved.width > 100 && saved.height > 100)
            click("分享")
            until { shadowOf(context).peekNextStartedActivity() != null }
            // The share sheet arrives as a chooser whose EXTRA_INTENT holds the actual send
            // intent.
            val send = shadowOf(context).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(Intent.ACTION_SEND, send.action)
            val shared = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
            assertEquals("plan.jiyiho.cn.daymark.fileprovider", shared.authority)
            // The shared URI's last segment names a non-empty file under the cache's share folder.
            assertTrue(File(context.cacheDir, "share/" + shared.lastPathSegment).length() > 0)
        }
    }
}
