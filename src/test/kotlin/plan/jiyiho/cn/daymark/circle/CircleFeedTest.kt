package plan.jiyiho.cn.daymark.circle

import kotlinx.coroutines.runBlocking
import androidx.compose.ui.test.onAllNodesWithText
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The 圈子 tab: scopes, paging, refresh, sync, the tag filter and the sign-in gates. */
@RunWith(RobolectricTestRunner::class)
class CircleFeedTest : CircleUiTest() {
    @Test fun signedOutThePostsShowPageOnAndTheGatedActionsAskForTheAccount() {
        val bob = signUp("bob")
        (1..22).forEach { post(bob, "动态 $it") }
        launch().use {
            openCircle()
            see("动态 22")
            // The first page holds 20; the rest comes with 加载更多.
            see("动态 2", gone = true)
            press("加载更多")
            see("动态 1")
            press("动态 1")
            see("登录时迹")
            goBack(it)
            press("点赞", desc = true)
            see("登录时迹")
            goBack(it)
            press("发布")
            see("登录时迹")
            goBack(it)
            pickTab("关注")
            see("登录后查看关注")
        }
    }

    @Test fun followingScopeRefreshOnEntryAndThePeriodicSync() {
        val ana = signUp("ana")
        val bob = signUp("bob")
        val carol = signUp("carol")
        post(bob, "鲍勃的动态")
        post(carol, "卡萝的动态")
        runBlocking { api.follow(ana.token, bob.user.id, true) }
        launchSignedIn(ana).use {
            openCircle()
            see("卡萝的动态")
            pickTab("关注")
            see("卡萝的动态", gone = true)
            see("鲍勃的动态")
            pickTab("最新")
            see("卡萝的动态")
            // Written elsewhere while the feed is shown: the sync every 20 s brings it in.
            post(carol, "同步来的动态")
            see("同步来的动态")
            // Leaving and coming back refreshes the feed.
            press("时刻")
            post(bob, "回来时刷新出的动态")
            openCircle()
            see("回来时刷新出的动态")
        }
    }

    @Config(qualifiers = "w1280dp-h800dp")
    @Test fun aWideWindowFiltersByTag() {
        val bob = signUp("bob")
        post(bob, "去海边", listOf("旅行"))
        post(bob, "新书到了", listOf("读书"))
        launch().use {
            openCircle()
            see("新书到了")
            val shown = { text: String -> compose.onAllNodesWithText(text).fetchSemanticsNodes().size }
            compose.mainClock.advanceTimeBy(1000)
            // Both show in the feed and in the rail's most-discussed list.
            assertEquals(2, shown("新书到了"))
            pickTab("#旅行")
            see("只看 #旅行")
            compose.mainClock.advanceTimeBy(1000)
            assertEquals(1, shown("新书到了"))
            press("取消")
            compose.mainClock.advanceTimeBy(1000)
            assertEquals(2, shown("新书到了"))
            // A hot post opens its comments in the rail.
            press("去海边")
            see("bob 的这条")
        }
    }
}
