package plan.jiyiho.cn.daymark.ui.market

import android.app.Application
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import daymark.stubs.StandInServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import plan.jiyiho.cn.daymark.MainActivity
import plan.jiyiho.cn.daymark.data.EventRepository
import plan.jiyiho.cn.daymark.data.MarketTemplateMirror
import plan.jiyiho.cn.daymark.data.SampleEvents
import plan.jiyiho.cn.daymark.data.account.AccountStore
import plan.jiyiho.cn.daymark.data.account.TemplateMarketApi
import plan.jiyiho.cn.daymark.data.resetStore
import plan.jiyiho.cn.daymark.ui.activity.signUp

/** The template market's jobs, from MainActivity against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class MarketFlowTest {
    /**
     * An empty rule sets no content; it attaches to whatever activity ActivityScenario launches,
     * so each test has to launch MainActivity itself.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val context: Application = RuntimeEnvironment.getApplication()
    private val server = StandInServer().start()
    /**
     * Used to seed uploads and collects and to read back published work without going through the
     * UI.
     */
    private val api = TemplateMarketApi()

    /**
     * Runs after every test, so an account or stored data from one test does not carry into the
     * next.
     */
    @After fun tearDown() {
        server.stop()
        resetStore()
    }

    /**
     * Checks the current tree only and never waits; true when at least one node carries exactly
     * this text.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /**
     * Polls for up to 30 seconds and fails the test with a timeout if the text never appears.
     */
    private fun waitFor(text: String) = compose.waitUntil(30_000) { shown(text) }
    /**
     * Waits for the text, then returns its first node, or its last one when last is true; with
     * three matches, last picks index 2.
     */
    private fun node(text: String, last: Boolean = false): SemanticsNodeInteraction {
        waitFor(text)
        val all = compose.onAllNodesWithText(text)
        // performScrollTo throws for a node with no scrollable ancestor, so runCatching lets such
        // a node be used where it is.
        return all[if (last) all.fetchSemanticsNodes().size - 1 else 0].apply { runCatching { performScrollTo() } }
    }
    // The click action itself, so a node scrolled out of view in a nested scroll still gets it.
    private fun click(text: String, last: Boolean = false) = node(text, last).let {
        // A node without an OnClick action falls back to an injected touch click at its centre.
        if (SemanticsActions.OnClick in it.fetchSemanticsNode().config) it.performSemanticsAction(SemanticsActions.OnClick) else it.performClick()
    }
    /**
     * The node's top edge in root coordinates; a smaller value means higher on screen, which is
     * how list order is compared.
     */
    private fun top(text: String) = node(text).fetchSemanticsNode().boundsInRoot.top
    /**
     * Picks the index-th editable text node in tree order, so the index shifts if the form gains
     * or loses a text field above the target.
     */
    private fun field(index: Int) = compose.onAllNodes(hasSetTextAction())[index].apply { runCatching { performScrollTo() } }
    /**
     * The !! fails the test when nobody is signed in, so this may only be called after signUp.
     */
    private fun token() = AccountStore(context).load()!!.token
    /**
     * Presses back through the activity's own dispatcher on its thread, then waits for Compose to
     * settle so the next lookup sees the new screen.
     */
    private fun back(scenario: ActivityScenario<MainActivity>) {
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
    }

    /** Launches the app and opens the market side of the Templates tab. */
    private fun openMarket(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also {
        waitFor(SampleEvents.build(context).first().title)
        click("模板")
        click("市场")
        waitFor("免费发布模板")
    }

    @Test fun marketListFiltersSortsRefreshesPagesAndGatesPublishing() {
        server.signUp(context, "maker")
        val maker = token()
        // 18 approved uploads make two pages with the 4 seeded market templates.
        val ids = runBlocking { List(18) { api.upload(maker, "作品$it", "minimal", "hero", "free", 0, 0, false, "{}").id } }
        // Each upload is approved so it appears in the public list.
        ids.forEach { server.market.review(it, true) }
        // One collect on 旧信, which the 最热 sort below is expected to lift to the top.
        runBlocking { api.collect(maker, server.market.idOf("旧信")) }
        // Signing out before launch means the market is browsed anonymously, so 免费发布模板 at the end
        // leads to login instead of the publish form.
        AccountStore(context).clear()
        openMarket().use {
            waitFor("灯会")
            // Before 加载更多, 晨雾 is not yet on screen.
            assertTrue(!shown("晨雾"))
            click("加载更多")
            waitFor("晨雾")
            click("迹点定价")
            // With the priced filter on, 铅字 has to leave the list.
            compose.waitUntil(5_000) { !shown("铅字") }
            // The access filter's 全部 comes after the group chips' ones.
            click("全部", last = true)
            click("最热")
            // Hottest first: the collected one moves from the second page to the top.
            compose.waitUntil(5_000) { shown("旧信") && top("旧信") < top("作品16") }
            // This upload is approved after the list has loaded, so it shows only once the refresh
            // below reads the market again.
            server.market.review(runBlocking { api.upload(maker, "新来的", "film", "hero", "free", 0, 0, false, "{}").id }, true)
            compose.onNodeWithContentDescription("刷新").performSemanticsAction(SemanticsActions.OnClick)
            waitFor("新来的")
            click("免费发布模板")
            // Signed out, the publish button lands on a screen showing 登录时迹.
            waitFor("登录时迹")
        }
    }

    @Test fun loadMoreStopsAtExactlyAFullPage() {
        // 16 plus the 4 seeded templates is 20; the test relies on that making exactly one page.
        server.signUp(context, "maker")
        // 16 approved uploads with the 4 seeded market templates fill exactly one page.
        runBlocking { List(16) { api.upload(token(), "作品$it", "minimal", "hero", "free", 0, 0, false, "{}").id } }.forEach { server.market.review(it, true) }
        openMarket().use {
            // An earlier test's snapshot of the market may show first; a refresh reads this one's.
            compose.onNodeWithContentDescription("刷新").performSemanticsAction(SemanticsActions.OnClick)
            // An enabled 刷新 marks the reload as finished; waitForIdle inside the condition lets
            // recomposition catch up between polls.
            compose.waitUntil(30_000) { compose.waitForIdle(); compose.onAllNodes(hasContentDescription("刷新") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
            click("加载更多")
            // While it loads, the button shows a spinner in place of its text.
            compose.waitUntil(30_000) { !shown("加载更多") && compose.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty() }
        }
    }

    @Test fun detailGetsPaidTemplatesOnlyWithPointsCollectsDropsAndSendsNonMembersToMembership() {
        // The returned user id is kept so points can be credited to this account later.
        val me = server.signUp(context)
        openMarket().use { scenario ->
            click("晨雾")
            // 晨雾 is member-only, so its action leads to the membership screen; two back presses
            // return to the market list.
            click("开通会员")
            waitFor("时迹会员")
            back(scenario)
            back(scenario)
            click("旧信")
            click("3 迹点购买")
            // With no points the 3-point purchase is refused and the shortfall is shown in full.
            waitFor("迹点不够，还差 3 迹点")
            // Refused, so the paid template was not handed to the editor.
            assertTrue(!shown("新的时刻"))
            compose.onNodeWithContentDescription("收藏").performClick()
            // Collecting pays 2 points; the 1 credited next brings the balance to 0 + 2 + 1 = 3,
            // exactly the price.
            waitFor("已收藏 · +2 迹点到账")
            server.points.credit(me, 1, "test", "test", "test:1")
            click("3 迹点购买")
            // The grant went through, so the template goes to the editor.
            waitFor("新的时刻")
            back(scenario)
            // 不要了 opens a confirmation that holds a second 不要了; index 1 is the confirming one.
            click("不要了")
            compose.waitUntil(5_000) { compose.onAllNodesWithText("不要了").fetchSemanticsNodes().size == 2 }
            compose.onAllNodesWithText("不要了")[1].performClick()
            // Dropping a template starts its cooling period.
            waitFor("冷却中")
        }
    }

    @Test fun aPickedMarketTemplateIsNotAppliedToTheNextNewEvent() {
        server.signUp(context)
        openMarket().use { scenario ->
            click("铅字")
            // Getting 铅字 opens the editor with it applied; two back presses leave the editor and
            // the detail.
            click("关注作者并获取")
            waitFor("新的时刻")
            back(scenario)
            back(scenario)
            click("时刻")
            click("记录")
            field(0).performTextInput("开学")
            click("保存")
            // Polls the repository until the new event is stored; waitForIdle lets the save's
            // recomposition run between polls.
            compose.waitUntil(30_000) { compose.waitForIdle(); runBlocking { EventRepository(context).list() }.any { it.title == "开学" } }
            // Market template ids are stored as "S" plus the server id; the new event must not
            // carry this one.
            assertNotEquals("S${server.market.idOf("铅字")}", runBlocking { EventRepository(context).list() }.first { it.title == "开学" }.templateId)
        }
    }

    @Test fun aMarketTemplateUsedInASavedEventIsReported() {
        server.signUp(context)
        openMarket().use {
            click("铅字")
            click("关注作者并获取")
            waitFor("新的时刻")
            field(0).performTextInput("开学")
            click("保存")
            compose.waitUntil(30_000) { compose.waitForIdle(); server.market.usesOf(server.market.idOf("铅字")) == 1 }
            compose.waitUntil(5_000) { compose.waitForIdle(); ShadowToast.getTextOfLatestToast()?.startsWith("第一次用这套模板") == true }
            val id = "S${server.market.idOf("铅字")}"
            assertEquals(id, runBlocking { EventRepository(context).list() }.first { it.title == "开学" }.templateId)
            // The picked template is remembered, so the event keeps its look offline.
            assertTrue(runBlocking { MarketTemplateMirror.load(context) }.any { it.id == id })
        }
    }

    /**
     * Opens the market from the editor's 更多 picker instead of the Templates tab.
     */
    @Test fun theEditorsPickerAppliesAMarketTemplateOnlyOnceItMayBeUsed() {
        server.signUp(context)
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor(SampleEvents.build(context).first().title)
            click("记录")
            field(0).performTextInput("毕业")
            click("更多")
            click("市场")
            click("晨雾")
            click("开通会员")
            // A member-only template is refused with a toast, and the picker stays on it, as 开通会员
            // is still shown.
            compose.waitUntil(5_000) { compose.waitForIdle(); ShadowToast.getTextOfLatestToast() == "开通会员后就能获取这套模板" }
            assertTrue(shown("开通会员"))
            // The first 返回 node leaves the detail and goes back to the picker's list.
            compose.onAllNodesWithContentDescription("返回")[0].performSemanticsAction(SemanticsActions.OnClick)
            click("铅字")
            click("关注作者并获取")
            // The get button going away marks the template as taken and applied.
            compose.waitUntil(5_000) { !shown("关注作者并获取") }
            // Applied from the picker, the template is remembered like one picked in the market.
            compose.waitUntil(5_000) { compose.waitForIdle(); runBlocking { MarketTemplateMirror.load(context) }.any { it.id == "S${server.market.idOf("铅字")}" } }
            click("保存")
            compose.waitUntil(30_000) { compose.waitForIdle(); server.market.usesOf(server.market.idOf("铅字")) == 1 }
        }
    }

    @Test fun publishChecksTheCardAndTheLimitsThenWaitsForReview() {
        server.signUp(context)
        openMarket().use {
            click("免费发布模板")
            waitFor("关注你就能获取")
            field(0).performTextInput("春信")
            // Member-only access is not offered to a non-member.
            assertTrue(!shown("会员期内可用"))
            click("迹点定价")
            // The price label shows the range the form enforces.
            waitFor("价格（1–5 迹点）")
            click("自定义卡面")
            // Price 9 lies outside 1–5, so the form lets it through here and it is refused only at
            // submit.
            field(1).performTextInput("9")
            // Two reading rows break the card rules, which 检查卡面 reports along with a copyable fix.
            field(3).performTextInput("""[{"t":"reading"},{"t":"reading"}]""")
            click("检查卡面")
            waitFor("reading 最多只能有 1 行")
            waitFor("复制修改指令")
            // The card is now given as an object with a card array and a single reading row, which
            // the check accepts.
            field(3).performTextReplacement("""{"card":[{"t":"name"},{"t":"reading","s":"xl"}]}""")
            click("检查卡面")
            compose.waitUntil(5_000) { !shown("reading 最多只能有 1 行") }
            click("提交审核")
            waitFor("价格要在 1-5 MP 之间")
            field(1).performTextReplacement("3")
            click("提交审核")
            waitFor("已提交 · 待审核")
        }
        // The one uploaded work is read back to confirm what the form sent: priced access at 3, a
        // custom layout and a two-row card.
        val work = runBlocking { api.mine(token(), "", 0) }.templates.single()
        assertEquals(listOf("price", "3", "custom", "2"), listOf(work.access, "${work.price}", work.layout, "${work.config.source!!.getJSONArray("card").length()}"))
    }

    @Test fun myWorksShowReviewAndTakeDown() {
        server.signUp(context)
        val id = runBlocking { api.upload(token(), "春信", "paper", "hero", "free", 0, 0, false, "{}").id }
        // Rejected with a reason, which the 我的作品 list has to show.
        server.market.review(id, false, "配色对比不够")
        openMarket().use {
            click("我的作品")
            // The status line pairs the review result with the layout's name.
            waitFor("被打回 · 纸感")
            waitFor("打回原因：配色对比不够")
            click("下架")
            waitFor("已下架 · 纸感")
        }
    }

    @Test fun templateConfigIsValidatedAndSavedIntoThePublishDraft() {
        server.signUp(context)
        openMarket().use {
            click("免费发布模板")
            click("模板配置")
            waitFor("保存配置")
            // The palette field is found by its current value, because its position among text
            // fields is not fixed.
            compose.onNode(hasSetTextAction() and hasText("#FAF8F2")).performTextReplacement("#12")
            waitFor("色值要写成 6 位或 8 位十六进制，如 #FAF8F2")
            // An invalid colour keeps 保存配置 disabled.
            node("保存配置").assertIsNotEnabled()
            compose.onNode(hasSetTextAction() and hasText("#12")).performTextReplacement("#223344")
            // The final assertion expects allows.fontScale to be false once 锁定 has been clicked.
            click("锁定")
            click("保存配置")
            // The saved configuration shows up as a one-line summary on the publish form.
            waitFor("#223344 · serif · 日期 ymd")
            field(0).performTextInput("暗夜")
            click("提交审核")
            waitFor("已提交 · 待审核")
        }
        val config = runBlocking { api.mine(token(), "", 0) }.templates.single().config.source!!
        assertEquals("#223344" to false, config.getJSONObject("palette").getString("background") to config.getJSONObject("allows").getBoolean("fontScale"))
    }
}
