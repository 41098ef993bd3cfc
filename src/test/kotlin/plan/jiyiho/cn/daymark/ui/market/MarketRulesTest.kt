package plan.jiyiho.cn.daymark.ui.market

import android.app.Application
import daymark.stubs.StandInServer
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import plan.jiyiho.cn.daymark.data.account.AccountStore
import plan.jiyiho.cn.daymark.data.account.TemplateMarketApi
import plan.jiyiho.cn.daymark.data.resetStore
import plan.jiyiho.cn.daymark.domain.TemplatePublishLimits
import plan.jiyiho.cn.daymark.domain.mergedFromServerMessage
import plan.jiyiho.cn.daymark.ui.activity.refusal
import plan.jiyiho.cn.daymark.ui.activity.signUp

/** The market's rules as the app's client meets them on the stand-in. */
@RunWith(RobolectricTestRunner::class)
class MarketRulesTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    private val server = StandInServer().start()
    private val api = TemplateMarketApi()
    /**
     * Lazy, so the sign-up happens on first use inside a test and not while the class is being
     * built.
     */
    private val userId by lazy { server.signUp(context) }
    /**
     * Reading userId first forces the sign-up; without it the store could be read before any
     * account exists and the !! would fail.
     */
    private val token by lazy { userId.let { AccountStore(context).load()!!.token } }

    @After fun tearDown() {
        server.stop()
        resetStore()
    }

    /**
     * Merges the market and official listings into a title-to-verb map; if a title is in both, the
     * official entry wins, as map plus keeps the right-hand side.
     */
    private fun verbs(token: String?) = runBlocking {
        api.list(token, "market", "", "new", 0).templates.associate { it.title to it.accessState.action.verb } +
            api.list(token, "official", "", "new", 0).templates.associate { it.title to it.accessState.action.verb }
    }

    @Test fun theAccessVerbFollowsTheCallersState() = runBlocking {
        // A null token lists as a signed-out caller.
        val verbs = verbs(null)
        assertEquals(listOf("fetch", "member", "purchase", "follow", "trial"), listOf("素白", "晨雾", "旧信", "铅字", "灯会").map(verbs::getValue))
        val free = server.market.idOf("素白")
        assertEquals("use", api.grant(token, free, "fetch").template.accessState.action.verb)
        val trial = api.grant(token, server.market.idOf("灯会"), "trial").template.accessState
        // A trial grant has 7 days left when checked right away.
        assertEquals("ownedTrial" to 7, trial.state to trial.grant!!.daysLeft(System.currentTimeMillis()))
        // Dropping starts a cooling period with no way to get it meanwhile.
        val dropped = api.drop(token, free).template.accessState
        assertEquals("cooling" to "none", dropped.state to dropped.action.verb)
        assertEquals("这套模板现在不能这样获取", refusal { api.grant(token, free, "fetch") })
    }

    @Test fun memberOnlyAndPaidTemplatesNeedMembershipOrPoints() = runBlocking {
        val memberOnly = server.market.idOf("晨雾")
        assertEquals("memberOnly", api.detail(token, memberOnly).accessState.state)
        assertEquals("会员专属，开通会员后才能获取", refusal { api.grant(token, memberOnly, "member") })
        assertEquals("还没有获取这套模板", refusal { api.use(token, memberOnly) })
        val paid = server.market.idOf("旧信")
        assertEquals("迹点不够，还差 3 迹点", refusal { api.grant(token, paid, "purchase") })
        server.points.credit(userId, 5, "test", "test", "test:1")
        // 5 points credited minus the price of 3 leaves a balance of 2.
        assertEquals("ownedPerm" to 2L, api.grant(token, paid, "purchase").template.accessState.let { it.state to it.balance })
        // A use counts every time; "first" only once.
        assertEquals(listOf(true, false), listOf(api.use(token, paid).first, api.use(token, paid).first))
        assertEquals(2, server.market.usesOf(paid))
    }

    @Test fun collectTogglesAndAwardsOnlyTheFirstTime() = runBlocking {
        val id = server.market.idOf("夜航")
        // Three calls in a row toggle the collect on, off and on again.
        val runs = List(3) { api.collect(token, id) }
        assertEquals(listOf(true, false, true), runs.map { it.collected })
        assertEquals(listOf(2, 0, 0), runs.map { it.awarded })
        // Only the first collect paid out, so the balance is 2; the last call left it collected,
        // so the count is 1.
        assertEquals(2L to 1, runs.last().balance to runs.last().collects)
    }

    @Test fun theCardCheckRefusesWhatBreaksTheRulesAndUploadsWaitForReview() = runBlocking {
        fun row(t: String, x: String = "") = JSONObject().put("t", t).put("x", x)
        val bad = api.previewCard(token, card = JSONArray(listOf(row("reading"), row("reading"), row("sticker"))))
        assertEquals("reading 最多只能有 1 行", bad.rejected)
        assertEquals(3, bad.issues.single().i)
        val good = api.previewCard(token, card = JSONArray(listOf(row("name"), row("reading"), row("text", "一句话"))))
        assertNull(good.rejected)
        assertEquals(listOf("name", "reading", "text"), good.card.map { it.t })
        // Refusals carry the limits, which the publish form reads back.
        val tooDear = refusal { api.upload(token, "春信", "paper", "hero", "price", 0, 9, false, "{}") }
        // Called on a null receiver, the limits are built from the refusal's text alone; the
        // hand-written 1-50 message below shows the range is parsed, not fixed.
        assertEquals(1 to 5, (null as TemplatePublishLimits?).mergedFromServerMessage(tooDear).let { it.priceMin to it.priceMax })
        assertEquals(1 to 50, (null as TemplatePublishLimits?).mergedFromServerMessage("价格要在 1-50 MP 之间").let { it.priceMin to it.priceMax })
        val receipt = api.upload(token, "春信", "paper", "custom", "free", 0, 0, false, "{}", card = good.card)
        assertEquals("pending", receipt.status)
        server.market.review(receipt.id, false, "配色对比不够")
        val mine = api.mine(token, "", 0).templates.single()
        assertEquals("rejected" to "配色对比不够", mine.status to mine.rejectReason)
        // Once rejected, the template is not served to a signed-out detail request.
        assertTrue(refusal { api.detail(null, receipt.id) }.contains("不在"))
    }
}
