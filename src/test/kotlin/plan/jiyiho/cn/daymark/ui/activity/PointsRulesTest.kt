/*
 * Holds helpers shared by the activity tests, then checks the wallet's rules through the app's own
 * API clients against StandInServer. signUp registers through the email-code flow and stores the
 * session, forgetViewModelFactory clears a stale static, and refusal turns an expected
 * ApiException into its message. The tests cover one check-in per server day with a streak, a
 * redeem charged once per request key and held to balance and limits, and a task reward that can
 * be claimed only once.
 */
package plan.jiyiho.cn.daymark.ui.activity

import android.app.Application
import androidx.lifecycle.ViewModelProvider
import daymark.stubs.StandInServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import plan.jiyiho.cn.daymark.data.account.AccountApi
import plan.jiyiho.cn.daymark.data.account.AccountStore
import plan.jiyiho.cn.daymark.data.account.ApiException
import plan.jiyiho.cn.daymark.data.account.MpApi
import plan.jiyiho.cn.daymark.data.resetStore
import plan.jiyiho.cn.daymark.domain.MpDirection

/** Registers through the app's own client against the stand-in and keeps the session as the app does; returns the user id. */
internal fun StandInServer.signUp(context: Application, name: String = "walker"): Long = runBlocking {
    // The code is read back from the server's account records, then registration runs and the
    // session is stored as the app would store it.
    val api = AccountApi()
    val email = "$name@mail.example"
    api.sendEmailCode("", email, "register")
    val auth = api.register(email, account.codeFor(email, "register")!!, name, "secret-1")
    AccountStore(context).save(auth.token, auth.user)
    auth.user.id
}

/**
 * ViewModelProvider.AndroidViewModelFactory keeps the Application it first met in a static, so
 * under Robolectric every later test's ViewModel would get the first test's app (and its files).
 */
internal fun forgetViewModelFactory() =
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)

/**
 * Runs the block and returns the ApiException message. A block that doesn't throw fails at the
 * cast instead.
 */
internal fun refusal(block: suspend () -> Unit): String =
    runCatching { runBlocking { block() } }.exceptionOrNull().let { (it as ApiException).message!! }

/** The wallet's rules as the app's clients meet them on the stand-in. */
@RunWith(RobolectricTestRunner::class)
class PointsRulesTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    private val server = StandInServer().start()
    private val mp = MpApi()
    /**
     * Lazy, so the user signs up on first use inside the test, after the server has started.
     */
    private val token by lazy { server.signUp(context).let { AccountStore(context).load()!!.token } }

    @After fun tearDown() {
        server.stop()
        resetStore()
    }

    @Test fun checkInOncePerDayAndTheStreakCountsDays() = runBlocking {
        // The first check-in awards 10, and a second the same day is marked already, awarding 0
        // with the balance left at 10. Moving the server's day forward lets a third count, giving
        // 20 points and a 2-day streak.
        assertFalse(mp.checkin(token).already)
        val again = mp.checkin(token)
        assertTrue(again.already)
        assertEquals(0L, again.awarded)
        assertEquals(10L, again.balance)
        server.points.today = { java.time.LocalDate.now().plusDays(1) }
        mp.checkin(token)
        val s = mp.summary(token)
        assertEquals(20L to 2L, s.balance to s.streakDays)
    }

    @Test fun aRedeemIsChargedOnceAndNeverPastTheBalanceOrLimit() = runBlocking {
        mp.checkin(token)
        // Balance is 10, so item 2 is refused. Repeating key "r-1" returns the same order without
        // charging again, leaving 0 and one outgoing entry. A new key "r-2" for item 1 is refused
        // at the item's limit.
        assertTrue(refusal { mp.redeem(token, 2, "r-big") }.startsWith("迹点不够"))
        val first = mp.redeem(token, 1, "r-1")
        val repeat = mp.redeem(token, 1, "r-1")
        assertTrue(repeat.already)
        assertEquals(first.order, repeat.order)
        assertEquals(0L, repeat.balance)
        assertEquals(1, mp.transactions(token, MpDirection.OUT, 0).list.size)
        assertEquals("这件已经兑换到上限了", refusal { mp.redeem(token, 1, "r-2") })
    }

    @Test fun aTaskRewardIsClaimedOnce() = runBlocking {
        val api = AccountApi()
        // bind_email can be claimed once after sign-up. A second claim and a claim for the
        // unfinished like_post are both refused, so the balance stays at 10.
        api.activityClaim(token, "b:bind_email")
        assertEquals("已经领过了", refusal { api.activityClaim(token, "b:bind_email") })
        assertEquals("任务还没完成", refusal { api.activityClaim(token, "b:like_post") })
        assertEquals(10L, mp.summary(token).balance)
        assertTrue(api.activityState(token).basicTasks.first { it.key == "bind_email" }.claimed)
    }
}
