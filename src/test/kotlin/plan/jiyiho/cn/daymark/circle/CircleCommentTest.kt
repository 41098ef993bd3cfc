/*
 * Exercises comments on circle posts from ana's side, on the post's detail page and in the feed's
 * comment thread. Each step is taken in the UI and then confirmed against the API through the
 * comments lambda, often with waitUntil. The detail test carries one comment through its whole
 * life in order: write, reply, mention, like, react, edit, delete. Each step there acts on the
 * first matching node.
 */
package plan.jiyiho.cn.daymark.circle

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Comments on the detail page and in the feed's thread: write, reply, @mention, like, react, edit, delete. */
@RunWith(RobolectricTestRunner::class)
class CircleCommentTest : CircleUiTest() {
    /**
     * Clicks the first node described by [desc], then gives 500 ms of Compose time. It is used
     * where several comments carry the same description.
     */
    private fun first(desc: String) {
        see(desc, desc = true)
        compose.onAllNodesWithContentDescription(desc).onFirst().performClick()
        compose.mainClock.advanceTimeBy(500)
    }

    @Test fun onTheDetailACommentIsRepliedToMentionedLikedReactedEditedAndDeleted() {
        val ana = signUp("ana")
        val bob = signUp("bob")
        // ana follows bob so that he is offered under 已关注 in the mention list.
        runBlocking { api.follow(ana.token, bob.user.id, true) }
        val id = post(bob, "鲍勃的动态").id
        // Refetches on each call, so every check reads the server's current comments.
        val comments = { runBlocking { api.comments(ana.token, id) } }
        launchSignedIn(ana).use {
            openCircle()
            press("鲍勃的动态")
            see("还没有评论，来说第一句")
            type("评论输入", "第一条评论")
            press("发送", desc = true)
            see("第一条评论")
            press("回复")
            see("回复 @ana")
            type("评论输入", "@b")
            // The @mention list offers the people ana follows.
            press("已关注")
            type("评论输入", "你看")
            press("发送", desc = true)
            see("@bob 你看")
            // Destructures the first two comments: the reply must point at the root through
            // parentId.
            val (root, reply) = comments()
            assertEquals(root.id, reply.parentId)
            first("赞评论")
            see("取消赞评论", desc = true)
            compose.onAllNodesWithText("表态").onFirst().performClick()
            // The heart may be shown as text or as a description, so either one matches.
            compose.onAllNodes(hasContentDescription("\u2764") or hasText("\u2764")).onFirst().performClick()
            compose.waitUntil(30_000) { comments().first().reactions.any { it.emoji == "\u2764" && it.mine } }
            compose.waitUntil(30_000) { comments().first().liked }
            compose.onAllNodesWithText("编辑").onFirst().performClick()
            compose.onAllNodesWithContentDescription("改评论").onFirst().performTextReplacement("改过的评论")
            press("保存")
            see("改过的评论")
            compose.waitUntil(30_000) { comments().first().edited }
            // The first 删除 opens the confirmation and the second confirms. Deleting the root also
            // removes its reply, as the gone checks and the empty list show.
            compose.onAllNodesWithText("删除").onFirst().performClick()
            press("删除")
            see("改过的评论", gone = true)
            see("@bob 你看", gone = true)
            compose.waitUntil(30_000) { comments().isEmpty() }
        }
    }

    @Test fun theFeedThreadTakesAComment() {
        val ana = signUp("ana")
        val id = post(signUp("bob"), "鲍勃的动态").id
        launchSignedIn(ana).use {
            openCircle()
            // Here 评论 is matched by description: the feed card's comment control opens the thread.
            press("评论", desc = true)
            see("还没有评论，来说第一句")
            type("评论输入", "在动态流里说一句")
            press("发送", desc = true)
            see("在动态流里说一句")
            // single() also asserts the post now has exactly one comment.
            assertEquals("在动态流里说一句", runBlocking { api.comments(ana.token, id) }.single().body)
        }
    }
}
