package plan.jiyiho.cn.daymark.chat

import android.os.Looper
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import plan.jiyiho.cn.daymark.MainActivity
import plan.jiyiho.cn.daymark.domain.IncomingBanner
import plan.jiyiho.cn.daymark.ui.DaymarkViewModel

/** The live sync while signed in: the open chat fills in, another chat raises the banner, which opens it. */
@RunWith(RobolectricTestRunner::class)
class LiveSyncTest : ChatUiTest() {
    private fun banner(app: ActivityScenario<MainActivity>): IncomingBanner? {
        var shown: IncomingBanner? = null
        app.onActivity { shown = ViewModelProvider(it)[DaymarkViewModel::class.java].incomingBanner.value }
        return shown
    }

    @Test fun messagesArriveInTheOpenChatAndAnotherChatRaisesTheBanner() {
        val ana = signUp("ana")
        val bob = signUp("bob")
        val carol = signUp("carol")
        dm(bob, ana, "鲍勃先说")
        dm(carol, ana, "卡萝先说")
        launchSignedIn(ana).use { app ->
            openMessages()
            // The first sync only learns where the thread stands; the live one then waits for news.
            seeLive(null, 3_000)
            press("鲍勃先说")
            dm(bob, ana, "鲍勃这会儿说")
            seeLive("鲍勃这会儿说")
            // The open chat shows it; no banner for it.
            assertNull(banner(app))
            dm(carol, ana, "卡萝这会儿说")
            val end = System.currentTimeMillis() + 30_000
            while (banner(app) == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                compose.mainClock.advanceTimeBy(100)
                Thread.sleep(20)
            }
            // Another chat's message raises the banner for that chat.
            assertEquals(carol.user.id, banner(app)?.peer?.id)
            // A tap on it opens that chat (the clock held, so its countdown can't end first).
            compose.mainClock.autoAdvance = false
            seeLive("卡萝这会儿说")
            compose.onAllNodesWithText("卡萝这会儿说").onFirst().performClick()
            compose.mainClock.advanceTimeBy(600)
            seeLive("卡萝先说")
            compose.mainClock.autoAdvance = true
        }
    }
}
