/*
 * Tests the chat info UI, both as the rail beside the chat on a wide window and as the full page
 * on a phone, using the message and tap helpers from ChatUiTest. Each test has ana open her chat
 * with bob through openInfo, which waits for DaymarkViewModel's chat state to settle. The test
 * then works pins, mutes, search, clearing, reporting, blocking and backgrounds, and reads the
 * results back through the API as thread prefs, messages, reports and blocks. Gestures that depend
 * on hold time run on a hand-driven Compose clock. Image backgrounds are checked by sampling the
 * pixels PixelCopy draws from the window.
 */
package plan.jiyiho.cn.daymark.chat

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import plan.jiyiho.cn.daymark.MainActivity
import plan.jiyiho.cn.daymark.data.account.AuthResult
import plan.jiyiho.cn.daymark.domain.ChatBgKind
import plan.jiyiho.cn.daymark.domain.ChatThreadPrefs
import plan.jiyiho.cn.daymark.ui.ChatState
import plan.jiyiho.cn.daymark.ui.DaymarkViewModel

/** Chat info: the rail beside the chat on a wide window, and the full page (Screen.ChatInfo) on a phone. */
@RunWith(RobolectricTestRunner::class)
class ChatInfoTest : ChatUiTest() {
    /**
     * lazy signs each user up on first use inside a test, so every test gets its own pair on its
     * own server.
     */
    private val ana by lazy { signUp("ana") }
    private val bob by lazy { signUp("bob") }

    /**
     * Reads ana's settings for her thread with bob from the server, blocking.
     */
    private fun prefs(): ChatThreadPrefs = runBlocking { api.threadInfo(ana.token, bob.user.id) }.prefs

    /** ana, signed in, opens her chat with bob and its info (the rail when wide, else the page). */
    private fun openInfo(member: Boolean = false): ActivityScenario<MainActivity> {
        // A message from dm gives the chat something to load; tests look for "你好呀" later.
        dm(bob, ana, "你好呀")
        if (member) makeMember(ana)
        // A member session saved on the device carries member = true as well as the server-side
        // makeMember.
        return launchSignedIn(if (member) AuthResult(ana.token, ana.user.copy(member = true)) else ana).also {
            openMessages()
            press("bob")
            press("聊天信息", desc = true)
            // The chat's page and the page's thread info answer first: a late answer would put back prefs a test sets.
            val rail = compose.onAllNodesWithText("会话信息").fetchSemanticsNodes().isNotEmpty()
            waitFor {
                var c: ChatState? = null
                it.onActivity { a -> c = ViewModelProvider(a)[DaymarkViewModel::class.java].chats.value[bob.user.id] }
                // Ready when the thread has finished loading and holds messages, and, on the phone
                // page, once messageCount has also arrived.
                c?.let { s -> !s.loading && s.messages.isNotEmpty() && (rail || s.messageCount != null) } == true
            }
        }
    }

    /** Holds the delete button [ms] long. */
    private fun holdToDelete(ms: Long) {
        see("按住删除")
        val node = compose.onAllNodesWithText("按住删除").onFirst()
        // Idling would run the hold's clock out at once; time moves only by hand here.
        compose.mainClock.autoAdvance = false
        node.performTouchInput { down(center) }
        compose.mainClock.advanceTimeBy(ms)
        // The release is wrapped in runCatching, so an exception from up does not fail the test.
        runCatching { node.performTouchInput { up() } }
        // A further 300 ms of clock time passes after the release before the clock returns to
        // advancing on its own.
        compose.mainClock.advanceTimeBy(300)
        compose.mainClock.autoAdvance = true
    }

    /**
     * Polls in real time. Each miss advances the Compose clock 250 ms, drains the main looper and
     * sleeps 20 ms, and the loop gives up after 30 s. The inner call with a message resolves to
     * the standard library's check, not to this parameter, and throws IllegalStateException with
     * "not reached".
     */
    private fun waitFor(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!check()) {
            check(System.currentTimeMillis() < end) { "not reached" }
            compose.mainClock.advanceTimeBy(250)
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }

    /** Answers the photo picker the page started with a JPEG behind a content Uri. */
    private fun pickImage(app: ActivityScenario<MainActivity>) {
        val uri = Uri.parse("content://media/picker/bg.jpg")
        // A new ARGB_8888 bitmap is blank. Encoded as JPEG, it is the picked image whose black
        // dark later looks for.
        val bytes = ByteArrayOutputStream().also { Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
        // The supplier hands out a new stream for each open, so the image can be read more than
        // once.
        shadowOf(context.contentResolver).registerInputStreamSupplier(uri) { bytes.inputStream() }
        // Idling first lets the picker request be started before it is read back as the next
        // started activity.
        compose.waitForIdle()
        app.onActivity {
            val asked = shadowOf(it).nextStartedActivityForResult.intent
            shadowOf(it).receiveResult(asked, Activity.RESULT_OK, Intent().setData(uri))
        }
    }

    /** The window, as PixelCopy draws it, shows the picked image's black amid the node described [desc] (else amid the window). */
    private fun dark(app: ActivityScenario<MainActivity>, desc: String? = null): Boolean {
        val at = desc?.let { compose.onAllNodesWithContentDescription(it).onFirst().fetchSemanticsNode().boundsInWindow.center }
        var red = 255
        // The render mode property is set only around the copy and cleared in finally, so later
        // tests see the default.
        System.setProperty("robolectric.pixelCopyRenderMode", "hardware")
        try {
            app.onActivity { a ->
                val shot = a.window.decorView.let { v -> Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888) }
                PixelCopy.request(a.window, shot, {}, Handler(Looper.getMainLooper()))
                // Idling the main looper delivers PixelCopy's result on the handler before the
                // pixels are read.
                shadowOf(Looper.getMainLooper()).idle()
                // Samples the centre of the named node, or the window's centre when no description
                // is given.
                red = Color.red(shot.getPixel(at?.x?.toInt() ?: (shot.width / 2), at?.y?.toInt() ?: (shot.height / 2)))
            }
        } finally {
            System.clearProperty("robolectric.pixelCopyRenderMode")
        }
        // A red channel below 60 out of 255 counts as the image's black.
        return red < 60
    }

    @Config(qualifiers = "w1280dp-h860dp")
    @Test fun theRailPinsMutesAndFindsAMessageToJumpTo() {
        // One old message, 23 chatter lines, then "你好呀" from openInfo. The searched message is
        // therefore 25th from the newest, which puts it on an older page.
        dm(bob, ana, "暗号是柚子")
        repeat(23) { dm(bob, ana, "闲聊 $it") }
        openInfo().use {
            see("会话信息")
            press("置顶会话")
            press("免打扰")
            waitFor { prefs().pinned && prefs().muted }
            press("查找聊天记录")
            // The search box is found as the text field whose sibling shows the "搜这段会话" hint.
            compose.onAllNodes(hasSetTextAction() and hasAnySibling(hasText("搜这段会话"))).onFirst().performTextInput("暗号")
            see("暗号是柚子")
            // Before the jump, the only copy on screen is the search result.
            assertEquals(1, compose.onAllNodesWithText("暗号是柚子").fetchSemanticsNodes().size)
            press("暗号是柚子")
            // The chat beside the rail loads the older page and scrolls to the old message.
            waitFor { compose.onAllNodesWithText("暗号是柚子").fetchSemanticsNodes().size == 2 }
        }
    }

    @Config(qualifiers = "w1280dp-h860dp")
    @Test fun clearingAsksFirstCancelKeepsAndConfirmClears() {
        openInfo().use {
            press("清空聊天记录")
            press("取消")
            see("你好呀")
            // Cancelling must leave the single message from openInfo on the server.
            assertEquals(1, runBlocking { api.messages(ana.token, bob.user.id, 0) }.messages.size)
            press("清空聊天记录")
            press("清空")
            see("你好呀", gone = true)
            assertTrue(runBlocking { api.messages(ana.token, bob.user.id, 0) }.messages.isEmpty())
            // Cleared for both sides.
            assertTrue(runBlocking { api.messages(bob.token, ana.user.id, 0) }.messages.isEmpty())
        }
    }

    @Test fun thePageReportsAndBlocks() {
        openInfo().use {
            press("举报这段会话")
            see("举报这段私信")
            press("垃圾广告")
            press("提交")
            // The report is stored under the key "user:" followed by bob's id.
            waitFor { "user:${bob.user.id}" in runBlocking { api.reportMine(ana.token) } }
            see("举报这段私信", gone = true)
            press("加入黑名单")
            press("拉黑")
            waitFor { runBlocking { api.blocks(ana.token) }.any { u -> u.id == bob.user.id } }
        }
    }

    @Test fun theBlockRowUnblocksOnceBlocked() {
        openInfo().use {
            press("加入黑名单")
            press("拉黑")
            press("移出黑名单")
            waitFor { runBlocking { api.blocks(ana.token) }.isEmpty() }
            see("加入黑名单")
        }
    }

    @Test fun immersiveShowsThePeersMessageWithoutAvatar() {
        openInfo().use {
            press("背景")
            press("沉浸背景")
            waitFor { prefs().immersive }
            press("返回", desc = true)
            see("你好呀")
            val shown = compose.onAllNodesWithText("你好呀").fetchSemanticsNodes()
            // Left edge in dp (pixels divided by density). Without an avatar, some copy of the
            // peer's message must start within 40 dp of the left.
            assertTrue(shown.minOf { n -> n.boundsInRoot.left / n.layoutInfo.density.density } < 40)
        }
    }

    @Test fun paperTonesAndImmersiveAreSavedAndMemberPapersSendNonMembersToMembership() {
        openInfo().use {
            press("背景")
            press("纸面 3", desc = true)
            press("沉浸背景")
            // The third paper tile is stored as bgValue "2", alongside kind PAPER and immersive
            // on.
            waitFor { prefs().let { p -> p.bgKind == ChatBgKind.PAPER && p.bgValue == "2" && p.immersive } }
            press("柿柿如意 · 会员可用")
            see("时迹会员")
            // A non-member's tap on a member paper only opens the membership page, so the saved
            // paper stays "2".
            assertEquals("2", prefs().bgValue)
        }
    }

    @Test fun aPickedImageBecomesTheBackgroundAndTheLibraryAppliesAndDeletesWithAHold() {
        openInfo().use { app ->
            press("背景")
            press("选一张图", desc = true)
            pickImage(app)
            see("已设为聊天背景")
            see("本地背景（在用）", desc = true)
            waitFor { prefs().bgKind == ChatBgKind.CUSTOM }
            press("纸面 1", desc = true)
            see("本地背景", desc = true)
            press("本地背景", desc = true)
            see("本地背景（在用）", desc = true)
            // A long press asks; letting go early keeps the image, holding 2 s deletes it.
            compose.onAllNodesWithContentDescription("本地背景（在用）").onFirst().performTouchInput { longClick() }
            // 800 ms is short of the hold, so the image stays; 2300 ms passes it and deletes the
            // image.
            holdToDelete(800)
            see("本地背景（在用）", desc = true)
            holdToDelete(2300)
            see("已删除这张背景")
            see("本地背景（在用）", gone = true, desc = true)
            // Deleting the background in use puts the thread back on a paper background.
            waitFor { prefs().bgKind == ChatBgKind.PAPER }
        }
    }

    /**
     * NATIVE graphics mode is needed for PixelCopy to draw real pixels that dark can sample.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun aPickedImageShowsOnItsTileAndBehindTheChat() {
        openInfo().use { app ->
            press("背景")
            press("选一张图", desc = true)
            pickImage(app)
            see("本地背景（在用）", desc = true)
            // First the tile itself must show the image's black.
            waitFor { dark(app, "本地背景（在用）") }
            press("返回", desc = true)
            see("你好呀")
            // Back on the chat, the window centre behind the messages must also be black.
            waitFor { dark(app) }
        }
    }

    @Config(qualifiers = "w1280dp-h860dp")
    @Test fun inTheRailAMemberKeepsPersimmonAndSharesTheCustomBackgroundThenTakesItBackByItsId() {
        openInfo(member = true).use { app ->
            press("聊天背景")
            press("柿柿如意")
            // The persimmon paper is stored as bgValue "shizi", which only a member can keep.
            waitFor { prefs().bgValue == "shizi" }
            press("返回", desc = true)
            see("柿柿如意")
            press("聊天背景")
            press("+")
            pickImage(app)
            waitFor { ShadowToast.getTextOfLatestToast() == "已设为聊天背景" }
            press("同步给对方")
            see("等待接受")
            // Sharing leaves a pending offer, read from bob's side of the thread.
            assertEquals("pending", runBlocking { api.messages(bob.token, ana.user.id, 0) }.share!!.status)
            press("同步给对方")
            waitFor { ShadowToast.getTextOfLatestToast() == "已收回共享的壁纸" }
            // A second tap on the same button withdraws the share, and bob's side then sees status
            // "cancelled".
            assertEquals("cancelled", runBlocking { api.messages(bob.token, ana.user.id, 0) }.share!!.status)
        }
    }
}
