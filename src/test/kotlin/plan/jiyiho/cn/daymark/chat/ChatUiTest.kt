package plan.jiyiho.cn.daymark.chat

import android.os.Looper
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import plan.jiyiho.cn.daymark.circle.CircleUiTest
import plan.jiyiho.cn.daymark.data.account.AuthResult

/** Messages and chat against the stand-in: messages sent by the other users as their own devices would. */
abstract class ChatUiTest : CircleUiTest() {
    fun dm(from: AuthResult, to: AuthResult, text: String) = runBlocking { api.sendMessage(from.token, to.user.id, text) }.message

    /** The stand-in sells no membership that gets paid, so the test marks its own user as one. */
    fun makeMember(user: AuthResult) {
        val users = server.account.javaClass.getDeclaredField("users").apply { isAccessible = true }.get(server.account) as Map<*, *>
        val record = users[user.user.id]!!
        record.javaClass.getDeclaredField("member").apply { isAccessible = true }.setBoolean(record, true)
    }

    /** 我的 → 私信. */
    fun openMessages() {
        press("我的")
        press("私信")
    }

    /** Top of the first node showing [text], to compare rows. */
    fun top(text: String): Float = compose.onAllNodesWithText(text).onFirst().fetchSemanticsNode().boundsInRoot.top

    /**
     * Waits for [text] (or [ms] when it is null) while also running the main looper's delayed work
     * (the live sync pauses there between polls).
     */
    fun seeLive(text: String?, ms: Long = 30_000) {
        val end = System.currentTimeMillis() + ms
        while (text == null || compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()) {
            if (text == null && System.currentTimeMillis() >= end) return
            check(System.currentTimeMillis() < end) { "'$text' not shown" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
            compose.mainClock.advanceTimeBy(250)
            Thread.sleep(20)
        }
    }
}
