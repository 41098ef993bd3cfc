/*
 * Checks that ordering a monthly membership with a community subsidy leaves the order pending and
 * the account not a member. The test binds a QQ number that the server lists in its user group,
 * draws a subsidy and places a WeChat Pay order. Each step's screen text is compared with what
 * api.subsidyStatus and api.membership report.
 */
package plan.jiyiho.cn.daymark.account

import androidx.compose.ui.test.onAllNodesWithText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MembershipTest : AccountUiTest() {

    @Test fun anOrderWithASubsidyStaysPendingAndTheAccountStaysANonMember() {
        val ana = signUp("ana")
        // Listing this QQ number among the server's group members is what lets binding it report
        // "已在用户群里" and show the draw buttons.
        server.account.groupMembers += "20240101"
        launchSignedIn(ana).use { app ->
            openMe()
            tap("会员")
            waitText("月度会员")
            // A community draw needs a QQ that is in the user group.
            waitText("抽社区补贴", gone = true)
            tap("绑定")
            type("QQ 号", "20240101")
            tap("绑定")
            waitText("已在用户群里")
            // Binding reveals the draw entries; the test waits until exactly three of them are on
            // screen.
            compose.waitUntil(30_000) { compose.onAllNodesWithText("抽社区补贴").fetchSemanticsNodes().size == 3 }
            tap("月度会员")
            tap("抽补贴", 0)
            // Re-reads the month plan's active subsidy from the server on each call. It stays null
            // until a draw has been made.
            val draw = { runBlocking { api.subsidyStatus(ana.token) }["month"]?.active }
            compose.waitUntil(30_000) { draw() != null }
            waitText("补贴 ¥${draw()!!.amount} · 码 ${draw()!!.code}")
            tap("微信支付")
            tap("下单")
            waitText("待付款的订单")
            // The amount due is 12 minus the drawn subsidy. For example, a subsidy of 3 must show
            // "应付 ¥9".
            waitText("月度会员 · 应付 ¥${12 - draw()!!.amount}")
            val membership = runBlocking { api.membership(ana.token) }
            assertEquals(draw()!!.code, membership.pending!!.subsidyCode)
            assertFalse(membership.member)
            back(app)
            waitText("订单待付款")
        }
    }
}
