/*
 * Checks a user's profile page and one's own follow lists in the circle. The first test opens
 * bob's page from the feed, pages through his 21 posts, opens a direct message, follows him and
 * views the empty works tab. The second seeds 31 followers, so ana's followers list needs a second
 * page. It also checks that unfollowing asks for confirmation first and that following a follower
 * back shows as mutual.
 */
package plan.jiyiho.cn.daymark.circle

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A user's page (posts and works, paging, follow) and one's own following / followers lists. */
@RunWith(RobolectricTestRunner::class)
class CircleProfileTest : CircleUiTest() {
    @Test fun aProfileShowsTheUserPagesTheirPostsListsWorksAndFollows() {
        val ana = signUp("ana")
        val bob = signUp("bob")
        (1..21).forEach { post(bob, "鲍勃第 $it 条") }
        launchSignedIn(ana).use {
            openCircle()
            see("鲍勃第 21 条")
            // The first "bob" node is the author name on a feed card; clicking it opens his
            // profile.
            compose.onAllNodesWithText("bob").onFirst().performClick()
            see("ID ${bob.user.uid}")
            see("鲍勃第 21 条")
            see("鲍勃第 1 条", gone = true)
            press("加载更多")
            see("鲍勃第 1 条")
            press("私信")
            see("输入消息", desc = true)
            goBack(it)
            press("关注")
            see("已关注")
            // Asked with ana's token, the server must report bob as followed.
            assertTrue(runBlocking { api.profile(ana.token, bob.user.id, 0) }.user.following)
            pickTab("作品 0")
            see("还没有作品")
        }
    }

    @Test fun ownListsPageOnAndUnfollowAsksFirst() {
        val ana = signUp("ana")
        val bob = signUp("bob")
        runBlocking { api.follow(ana.token, bob.user.id, true) }
        // 31 followers: one more than a page.
        (1..31).forEach { i -> runBlocking { api.follow(signUp("fan$i").token, ana.user.id, true) } }
        post(ana, "安娜的动态")
        launchSignedIn(ana).use { app ->
            openCircle()
            see("安娜的动态")
            compose.onAllNodesWithText("ana").onFirst().performClick()
            see("我的主页")
            press("关注")
            see("bob")
            press("已关注")
            see("不再关注 bob？")
            press("不再关注")
            see("已关注", gone = true)
            // The confirmation must have sent the unfollow to the server, not just hidden the
            // label.
            assertFalse(runBlocking { api.profile(ana.token, bob.user.id, 0) }.user.following)
            goBack(app)
            press("粉丝")
            see("fan31")
            // Following a follower back makes it mutual; unfollowing undoes it.
            compose.onAllNodesWithText("关注").onFirst().performClick()
            see("互相关注")
            press("已关注")
            press("不再关注")
            see("互相关注", gone = true)
            // Near the end of the first page the next one loads.
            compose.onNode(hasScrollAction()).performScrollToIndex(29)
            compose.waitUntil(30_000) {
                compose.mainClock.advanceTimeBy(200)
                runCatching { compose.onNode(hasScrollAction()).performScrollToIndex(30) }.isSuccess
            }
            // fan1 followed first and is the row left over for the second page, so seeing it shows
            // that page arrived.
            see("fan1")
        }
    }
}
