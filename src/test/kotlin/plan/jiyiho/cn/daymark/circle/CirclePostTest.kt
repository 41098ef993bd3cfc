/*
 * Checks single-post behaviour in the circle: liking and following from the feed card, the detail
 * page's view count, photo viewer and live updates, and deleting one's own post from both the card
 * and the detail sheet. Editing is also checked, and for this account it only reaches the
 * membership gate. State is seeded through the api, the screen is driven with the base class
 * helpers, and every UI action is confirmed against the server afterwards.
 */
package plan.jiyiho.cn.daymark.circle

import android.graphics.Bitmap
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** One post: like and follow, the detail page (views, photos, live updates), editing and deleting one's own. */
@RunWith(RobolectricTestRunner::class)
class CirclePostTest : CircleUiTest() {
    @Test fun likeAndUnlikeFollowAndUnfollowFromTheFeed() {
        val ana = signUp("ana")
        val bob = signUp("bob")
        post(bob, "鲍勃的动态")
        // Reads ana's view of the one post in the latest feed; single() throws if the feed holds
        // anything other than exactly bob's post.
        val seen = { runBlocking { api.feed(ana.token, "latest", 0) }.posts.single() }
        launchSignedIn(ana).use {
            openCircle()
            press("点赞", desc = true)
            see("取消点赞", desc = true)
            assertTrue(seen().liked)
            press("取消点赞", desc = true)
            see("点赞", desc = true)
            assertEquals(0, seen().likeCount)
            press("关注")
            see("已关注")
            assertTrue(seen().author.following)
            press("已关注")
            see("已关注", gone = true)
            assertFalse(seen().author.following)
        }
    }

    @Test fun theDetailCountsOneViewShowsThePhotosAndFollowsLiveChanges() {
        val bob = signUp("bob")
        val names = (1..2).map { i ->
            val file = File(context.cacheDir, "p$i.jpg").apply {
                // Encodes a blank 80x60 bitmap as a JPEG so uploadImage gets a real image file;
                // only the returned name is kept and passed to createPost.
                outputStream().use { Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
            }
            runBlocking { api.uploadImage(bob.token, file) }.name
        }
        val id = runBlocking { api.createPost(bob.token, "海边", "浪很大", emptyList(), names, null) }.post.id
        launchSignedIn(signUp("ana")).use {
            openCircle()
            press("海边")
            see("浪很大")
            // Waits until the server counts exactly one view before reading the label, so "阅读 1"
            // is not checked against a stale count.
            compose.waitUntil(30_000) { server.circle.viewsOf(id) == 1 }
            see("阅读 1")
            see("图片", desc = true)
            compose.onAllNodesWithContentDescription("图片").onFirst().performClick()
            see("1/2")
            press("下一张", desc = true)
            see("2/2")
            press("关闭", desc = true)
            // Another reader's change arrives through the long poll while the page is open.
            server.circle.editFromOutside(id, "浪小了")
            see("浪小了")
            // Two more seconds of compose time pass, and the count must still be 1: refreshing the
            // open page must not record a second view.
            compose.mainClock.advanceTimeBy(2000)
            assertEquals(1, server.circle.viewsOf(id))
        }
    }

    @Test fun editingIsForMembersAndTheOwnerDeletesWithAHold() {
        val ana = signUp("ana")
        post(ana, "我自己的动态")
        post(ana, "卡片上删的动态")
        // 1200 ms is longer than the 0.8 s hold the delete button asks for, so the hold finishes.
        fun hold(text: String) = compose.onAllNodesWithText(text).onFirst().performTouchInput { longClick(durationMillis = 1200) }
        launchSignedIn(ana).use { app ->
            openCircle()
            // The feed card's own sheet deletes as well.
            see("卡片上删的动态")
            // A plain long press on the feed card opens the card's own sheet, which carries the
            // hold-to-delete button.
            compose.onAllNodesWithText("卡片上删的动态").onFirst().performTouchInput { longClick() }
            see("长按 0.8 秒删除")
            hold("长按 0.8 秒删除")
            see("卡片上删的动态", gone = true)
            press("我自己的动态")
            press("更多", desc = true)
            press("编辑")
            // Editing leads to the "时迹会员" prompt rather than an editor for this account.
            see("时迹会员")
            goBack(app)
            press("更多", desc = true)
            hold("长按删除")
            see("我自己的动态", gone = true)
            see("还没有发过动态")
        }
        // Both deletes must have reached the server, leaving ana's latest feed empty.
        assertTrue(runBlocking { api.feed(ana.token, "latest", 0) }.posts.isEmpty())
    }
}
