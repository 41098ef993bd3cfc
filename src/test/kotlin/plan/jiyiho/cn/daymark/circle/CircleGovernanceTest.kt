/*
 * Drives the circle screens through moderation flows: reporting a post and a comment, blocking and
 * unblocking an author, an admin pinning a post, and saving a post as a picture card into the
 * gallery. Each test seeds accounts, posts and comments through the api before launching the app.
 * It then acts only through the shared see and press helpers and the local hold and report
 * helpers. Wherever a step should change something on the server, the test checks the server's
 * state directly instead of trusting the screen.
 */
package plan.jiyiho.cn.daymark.circle

import android.provider.MediaStore
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performTouchInput
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Reporting, blocking, the admin flags and saving a post as a card. */
@RunWith(RobolectricTestRunner::class)
class CircleGovernanceTest : CircleUiTest() {
    /**
     * Waits for the text, long-presses its first match, then advances the compose clock 500 ms so
     * the sheet opened by the long press can appear before the next lookup.
     */
    private fun hold(text: String) {
        see(text)
        compose.onAllNodesWithText(text).onFirst().performTouchInput { longClick() }
        compose.mainClock.advanceTimeBy(500)
    }

    /**
     * Files a report with the given reason from the open sheet, then waits for the confirmation to
     * show and also to disappear, so a later press cannot land on the toast.
     */
    private fun report(reason: String) {
        press("举报")
        press(reason)
        press("提交")
        see("已收到，我们会尽快处理")
        see("已收到，我们会尽快处理", gone = true)
    }

    @Test fun postsAndCommentsAreReportedAndABlockedAuthorIsHiddenBehindTheStrip() {
        val ana = signUp("ana")
        val bob = signUp("bob")
        val id = post(bob, "鲍勃的动态").id
        val comment = runBlocking { api.comment(bob.token, id, "鲍勃的评论", null) }
        launchSignedIn(ana).use {
            openCircle()
            hold("鲍勃的动态")
            report("垃圾广告")
            press("评论", desc = true)
            hold("鲍勃的评论")
            report("辱骂攻击")
            // The server keeps reports as "kind:id" keys, so one post and one comment reported by
            // ana give exactly these two entries.
            assertEquals(setOf("post:$id", "comment:${comment.id}"), runBlocking { api.reportMine(ana.token) })
            // Reported stays marked (the card answers again once its thread is closed).
            press("评论", desc = true)
            hold("鲍勃的动态")
            see("已举报")
            press("拉黑 bob")
            press("拉黑")
            see("已拉黑 bob")
            see("鲍勃的动态", gone = true)
            press("取消拉黑")
            see("鲍勃的动态")
            // Not an admin: no flags in the post's sheet.
            press("鲍勃的动态")
            press("更多", desc = true)
            see("长按删除", gone = true)
            see("拉黑")
            see("置顶", gone = true)
        }
    }

    @Test fun anAdminPinsAPostAndAnyoneSavesItAsACard() {
        val ana = signUp("ana")
        // ana is put in the server's admin set and then logs in again; everything below runs with
        // that second login's token.
        server.account.admins += ana.user.id
        val admin = runBlocking { api.login("ana", "secret1") }
        val id = post(signUp("bob"), "鲍勃的动态", title = "海边").id
        // The gallery: the picture MediaStore hands out first.
        val gallery = java.io.ByteArrayOutputStream()
        // Sets the id the shadow resolver gives the next insert, so the saved image row lands at
        // the Uri registered below, whose writes go into gallery.
        shadowOf(context.contentResolver).setNextDatabaseIdForInserts(0)
        shadowOf(context.contentResolver).registerOutputStream(android.net.Uri.parse("${MediaStore.Images.Media.EXTERNAL_CONTENT_URI}/1"), gallery)
        launchSignedIn(admin).use {
            openCircle()
            press("海边")
            press("更多", desc = true)
            press("置顶")
            // Polls the first page of the latest feed until this post reports pinned, so the sheet
            // is reopened only after the server holds the flag.
            compose.waitUntil(30_000) { runBlocking { api.feed(admin.token, "latest", 0) }.posts.single { p -> p.id == id }.pinned }
            press("更多", desc = true)
            see("取消置顶")
            press("保存卡片")
            // Saving waits for the previews.
            see("纸页", desc = true)
            press("保存到相册")
            see("已保存到相册")
        }
        // The saved card must be a real encoded image; an empty or tiny write stays under 1000
        // bytes.
        assertTrue(gallery.size() > 1000)
    }
}
