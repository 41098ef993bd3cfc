/*
 * UI tests for the activity centre, its task rewards, the points wallet and the shop, driven from
 * MainActivity against StandInServer. Before each launch the ViewModel factory is forgotten and a
 * fresh user signs up, so the app starts signed in with this test's Application. Tests seed
 * progress through server.points, server.account or the API clients, tap through screens with tap,
 * and assert visible text, balances, toasts and the clipboard. The window defaults to a narrow
 * 411dp qualifier. tearDown closes every scenario, stops the server, clears the daymark.server
 * property and resets the store.
 */
package plan.jiyiho.cn.daymark.ui.activity

import android.app.Application
import android.content.ClipboardManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import daymark.stubs.StandInServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import plan.jiyiho.cn.daymark.MainActivity
import plan.jiyiho.cn.daymark.data.account.AccountApi
import plan.jiyiho.cn.daymark.data.account.AccountStore
import plan.jiyiho.cn.daymark.data.account.MpApi
import plan.jiyiho.cn.daymark.data.SampleEvents
import plan.jiyiho.cn.daymark.data.resetStore

/** The activity centre, its tasks and rewards, and the points wallet, from MainActivity against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ActivityAndWalletTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context: Application = RuntimeEnvironment.getApplication()
    private val server = StandInServer().start()
    private var userId = 0L
    private lateinit var token: String

    @Before fun signIn() {
        // This must run before any activity starts, or ViewModels would be built with an earlier
        // test's Application.
        forgetViewModelFactory()
        // signUp stores the session the app will start with; its token drives the direct API calls
        // below.
        userId = server.signUp(context)
        token = AccountStore(context).load()!!.token
    }

    // An activity left open keeps its composition running into the next test in this JVM.
    private val opened = mutableListOf<ActivityScenario<MainActivity>>()

    @After fun tearDown() {
        opened.forEach { it.close() }
        // Guarded because the offline test has already stopped the server.
        runCatching { server.stop() }
        // The offline test sets this property; clearing it keeps it from carrying into the next
        // test.
        System.clearProperty("daymark.server")
        resetStore()
    }

    /**
     * substring is passed through to onAllNodesWithText, so a partial match counts.
     */
    private fun count(text: String, substring: Boolean = false) = compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().size
    private fun has(text: String, substring: Boolean = false) = count(text, substring) > 0
    private fun waitFor(text: String, substring: Boolean = false) = compose.waitUntil(30_000) { has(text, substring) }
    private fun back() = compose.onNodeWithContentDescription("返回").performClick()
    private fun tap(text: String, index: Int = 0) {
        waitFor(text)
        // Takes the index-th match. The scroll is attempted but ignored when it fails, since
        // performScrollTo throws for nodes without a scrollable parent.
        compose.onAllNodesWithText(text)[index].apply { runCatching { performScrollTo() } }.performClick()
    }

    /** A claim shows CelebrateDialog with the reward; the clock is held so it can't close by itself. */
    private fun claimAndCelebrate(button: String, reward: String, index: Int = 0) {
        waitFor(button)
        // With autoAdvance off, each poll moves the compose clock one frame until the dialog shows
        // "收下" and the reward. The clock is switched back on after dismissing so later waits and
        // animations run normally.
        compose.mainClock.autoAdvance = false
        tap(button, index)
        compose.waitUntil(30_000) { compose.mainClock.advanceTimeByFrame(); has("收下") && has(reward) }
        compose.onNodeWithText("收下").performClick()
        compose.mainClock.autoAdvance = true
        compose.waitUntil(5_000) { !has("收下") }
    }

    /**
     * The activity centre sits under the "我的" tab, behind the "活动" entry.
     */
    private fun openActivity(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also {
        opened += it
        tap("我的")
        tap("活动")
    }

    private fun openWallet() {
        openActivity()
        tap("新手任务")
        waitFor("累计签到 3 天")
        // The rows: bind_email (领取), first_event, checkin_3, ... — the second 去完成 is the check-in task.
        tap("去完成", 1)
        waitFor("迹点余额")
    }

    /**
     * On the narrow window the centre shows only cards with their progress and rewards, and no
     * task row such as "绑定邮箱". After the qualifiers change to 900dp wide, a new launch shows the
     * task list beside the cards.
     */
    @Test fun activityCentreShowsCardsWithProgressAndRewardsAndTheListBesideOnAWideWindow() {
        openActivity().use {
            waitFor("0/7")
            listOf("新手任务", "+70 迹点", "会员 3 天", "进阶任务将在新手任务全部领取后出现").forEach { waitFor(it) }
            assertEquals(false, has("绑定邮箱"))
        }
        RuntimeEnvironment.setQualifiers("w900dp-h700dp")
        openActivity()
        waitFor("0/7")
        waitFor("绑定邮箱")
        waitFor("/ 7 已完成")
    }

    @Test fun basicTasksClaimWithACelebrationOrGoToTheirScreen() {
        openActivity()
        tap("新手任务")
        // bind_email can be claimed right after sign-up; the 10 points are then read straight from
        // the server.
        claimAndCelebrate("领取", "+10 迹点")
        waitFor("已领")
        assertEquals(10L, runBlocking { MpApi().summary(token).balance })
        // With bind_email claimed, the first "去完成" is first_event, which switches to the home tab.
        tap("去完成", 0)
        // first_event goes to the Home tab.
        waitFor(SampleEvents.build(context).first().title)
    }

    @Test fun advancedTasksOpenLinksBindAccountsJoinTheGroupAndClaim() {
        val api = AccountApi()
        // Five basic tasks are marked done, and three check-ins on consecutive server days
        // complete checkin_3. Claiming every basic task with the "b:" prefix then opens the
        // advanced card. One account is then bound, verified and claimed with the "a:" prefix.
        listOf("first_event", "use_template", "follow_official", "like_post", "comment_post").forEach { server.points.taskDone(userId, it) }
        repeat(3) { day -> server.points.today = { java.time.LocalDate.now().plusDays(day.toLong()) }; runBlocking { MpApi().checkin(token) } }
        runBlocking {
            api.activityState(token).basicTasks.forEach { api.activityClaim(token, "b:${it.key}") }
            api.activityBind(token, "douyin", "dy_fan")
        }
        server.points.verify(userId, "douyin")
        runBlocking { api.activityClaim(token, "a:douyin") }
        openActivity()
        tap("新手任务 · 进阶")
        tap("去完成")
        // "去完成" opens the account's link outside the app; the handle typed next is shown as
        // pending ("待核销") until the server verifies it.
        assertEquals("https://xhs.example/user/daymark", shadowOf(context).nextStartedActivity.data.toString())
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput("daymark_fan")
        tap("提交")
        waitFor("关注号：daymark_fan")
        waitFor("待核销")
        // QQ is bound on the membership page; then the group number can be copied.
        runBlocking { api.bindQq(token, "20240601") }
        server.points.verify(userId, "xhs")
        back()
        tap("新手任务 · 进阶")
        tap("去加群")
        tap("复制")
        waitFor("已复制")
        assertEquals("614230987", context.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        tap("关闭")
        claimAndCelebrate("领取", "会员 7 天")
        // Once the bound number is in groupMembers and is bound again, the group task can pay out.
        // With three rows claimed, the card's own +100 reward follows.
        server.account.groupMembers += "20240601"
        runBlocking { api.bindQq(token, "20240601") }
        back()
        tap("新手任务 · 进阶")
        claimAndCelebrate("领取", "会员 15 天")
        compose.waitUntil(30_000) { count("已领") == 3 }
        claimAndCelebrate("领取", "+100 迹点")
        waitFor("已到账")
    }

    @Test fun walletChecksInOnceADayAndShowsRulesAndTheLedgerByDirectionAndPage() {
        // 35 one-point credits, each with its own key, give a balance of 35, and checking in adds
        // 10 for 45. The ledger's first page ends before the oldest entry, "#0", which "加载更多"
        // brings in. The "消费" filter has no outgoing entries to show.
        repeat(35) { server.points.credit(userId, 1, "collect", "模板被收藏 #$it", "collect:$it") }
        openWallet()
        waitFor("35")
        tap("签到")
        waitFor("今日已签到")
        waitFor("45")
        assertEquals("签到成功 +10 迹点", ShadowToast.getTextOfLatestToast())
        tap("获取迹点")
        waitFor("每日签到")
        waitFor("只能靠真实贡献获得")
        tap("收支明细")
        waitFor("每日签到")
        assertEquals(false, has("模板被收藏 #0"))
        tap("加载更多")
        waitFor("模板被收藏 #0")
        tap("消费")
        waitFor("还没有流水")
    }

    @Test fun shopRedeemsWithinBalanceAndLimitsAndListsTheOrder() {
        // With a balance of 20, the third "兑换" match is refused 10 short, so it costs 30. The
        // second costs 10, leaving 10, and hits its limit. The order list then shows the item name
        // a second time.
        server.points.credit(userId, 20, "collect", "模板被收藏", "collect:1")
        openWallet()
        tap("兑换")
        waitFor("可用 20 迹点")
        tap("兑换", 2)
        tap("确认兑换")
        waitFor("迹点不够，还差 10")
        tap("取消")
        tap("兑换", 1)
        tap("确认兑换")
        waitFor("已达上限")
        waitFor("可用 10 迹点")
        assertEquals("已兑换「小组件纸本皮肤」", ShadowToast.getTextOfLatestToast())
        compose.waitUntil(5_000) { compose.onAllNodesWithText("小组件纸本皮肤").fetchSemanticsNodes().size == 2 }
    }

    @Test fun theMeTabOpensTheWallet() {
        // The "迹点" entry on the "我的" tab opens the wallet directly.
        opened += ActivityScenario.launch(MainActivity::class.java)
        tap("我的")
        tap("迹点")
        waitFor("迹点余额")
    }

    @Test fun aCheckInShowsTheNewStreakAndTotals() {
        openWallet()
        // Before the first check-in the streak is 0; after it, 1 day, with 10 earned and nothing
        // spent.
        waitFor("已连续签到 0 天")
        tap("签到")
        waitFor("已连续签到 1 天")
        waitFor("累计获得 10 · 已花 0")
    }

    @Test fun aLikeACommentAndFollowingTheOfficialAccountCompleteTheirTasks() {
        // Signing up "team" overwrites the stored session, so the first user is saved here and
        // restored before launch. That way the post is by the official team user, and the app runs
        // as the first user.
        val me = AccountStore(context).load()!!
        val team = server.signUp(context, "team")
        server.account.officials += team
        runBlocking { AccountApi().createPost(AccountStore(context).load()!!.token, "", "官方的第一条", emptyList(), emptyList(), null) }
        AccountStore(context).save(me.token, me.user)
        opened += ActivityScenario.launch(MainActivity::class.java)
        tap("圈子")
        waitFor("官方的第一条")
        compose.onNodeWithContentDescription("点赞").performClick()
        compose.onNodeWithContentDescription("评论").performClick()
        compose.waitUntil(30_000) { compose.onAllNodesWithContentDescription("评论输入").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("评论输入").performTextInput("第一句")
        compose.onNodeWithContentDescription("发送").performClick()
        waitFor("第一句")
        tap("team")
        waitFor("ID $team")
        // The last "关注" match is taken, the follow button on the profile.
        tap("关注", count("关注") - 1)
        waitFor("已关注")
        back()
        tap("我的")
        tap("活动")
        tap("新手任务")
        // bind_email, like_post, comment_post and follow_official.
        compose.waitUntil(30_000) { count("领取") == 4 }
    }

    @Test fun theWalletShowsItsCachedSnapshotWhenOffline() {
        server.points.credit(userId, 42, "collect", "模板被收藏", "collect:1")
        openWallet()
        waitFor("42")
        // The snapshot is written off the main thread; leaving first would cancel the write.
        val cached = java.io.File(RuntimeEnvironment.getApplication().filesDir, "mp-cache")
        // Waits until a JSON file under mp-cache holds the balance of 42 before going offline.
        compose.waitUntil(30_000) { cached.listFiles { f -> f.name.endsWith(".json") && "42" in f.readText() }.orEmpty().isNotEmpty() }
        back()
        val url = server.url
        // The server is stopped but its address is kept in daymark.server, so requests go to a
        // port that no longer answers.
        server.stop()
        // The same address, now with nobody answering.
        System.setProperty("daymark.server", url)
        // Reopening the wallet fails to reach the server and falls back to the cached balance with
        // the offline notice.
        tap("去完成", 1)
        waitFor("没连上，先给你看上次的数", substring = true)
        waitFor("42")
    }
}
