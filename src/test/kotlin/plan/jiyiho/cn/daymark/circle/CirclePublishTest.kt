/*
 * Checks the circle's publish screen. A post is written with a body and a tag, gets photos whose
 * first upload fails and is retried, has one photo removed and a moment card picked, and must then
 * sit above older posts in the latest feed and match on the server. Photo picking is simulated by
 * answering the activity's pending result with a file Uri, and upload progress is read from the
 * draft's semantics nodes. A second test checks that the layout option shows the membership gate.
 */
package plan.jiyiho.cn.daymark.circle

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import plan.jiyiho.cn.daymark.MainActivity
import plan.jiyiho.cn.daymark.data.SampleEvents

/** Publishing: text, tags, photos (upload, failure, retry, removal), a moment card, the layout gate. */
@RunWith(RobolectricTestRunner::class)
class CirclePublishTest : CircleUiTest() {
    /**
     * Writes a small JPEG to the cache, taps the add-photo button and answers the
     * activity-for-result that tap started with RESULT_OK and the file's Uri, as a picker would;
     * the tap must have started an activity, or there is no pending request to answer.
     */
    private fun pickPhoto(app: androidx.test.core.app.ActivityScenario<MainActivity>, name: String) {
        val file = File(context.cacheDir, "$name.jpg").apply {
            outputStream().use { Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        }
        press("添加图片", desc = true)
        app.onActivity {
            val asked = shadowOf(it).nextStartedActivityForResult
            shadowOf(it).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
    }

    /** Waits until [n] photos are in the draft and none is still uploading. */
    private fun uploaded(n: Int) = compose.waitUntil(30_000) {
        // Advancing the clock on each poll lets uploads and effect delays move on; any node whose
        // text holds "%" counts as an upload still in progress.
        compose.mainClock.advanceTimeBy(100)
        compose.onAllNodes(hasContentDescription("移除图片")).fetchSemanticsNodes().size == n &&
            compose.onAllNodes(hasText("%", substring = true)).fetchSemanticsNodes().isEmpty()
    }

    @Test fun aPostWithTagsAPhotoAndAMomentTopsTheLatestFeed() {
        val ana = signUp("ana")
        post(signUp("bob"), "更早的动态")
        val moment = SampleEvents.build(context).first().title
        // The server fails the next upload, so the first photo shows "重试" and has to be retried.
        server.circle.failUploads = 1
        launchSignedIn(ana).use { app ->
            openCircle()
            see("更早的动态")
            press("发布")
            see("发动态")
            type("正文", "今天去看了海")
            type("话题", "旅行")
            press("添加")
            see("#旅行  ×")
            // The first upload fails and is retried; a second photo is removed again.
            pickPhoto(app, "sea")
            see("重试")
            press("重试")
            see("重试", gone = true)
            uploaded(1)
            pickPhoto(app, "extra")
            uploaded(2)
            press("移除图片", desc = true)
            uploaded(1)
            press(moment)
            press("发布")
            see("发动态", gone = true)
            see("更早的动态")
            // Compares top edges within the root: the new post must be drawn above the older one,
            // which means it comes first in the feed.
            val mine = compose.onAllNodesWithText("今天去看了海").onFirst().fetchSemanticsNode().boundsInRoot.top
            val older = compose.onAllNodesWithText("更早的动态").onFirst().fetchSemanticsNode().boundsInRoot.top
            assertTrue(mine < older)
        }
        // The newest post on the server must carry the one tag, the single photo left after the
        // removal, and the chosen moment.
        val sent = runBlocking { api.feed(ana.token, "latest", 0) }.posts.first()
        assertEquals(listOf("旅行"), sent.tags)
        assertEquals(1, sent.images.size)
        assertEquals(moment, sent.event?.title)
    }

    @Test fun theLayoutIsForMembers() {
        launchSignedIn(signUp("ana")).use {
            openCircle()
            press("发布")
            press("排版")
            see("时迹会员")
        }
    }
}
