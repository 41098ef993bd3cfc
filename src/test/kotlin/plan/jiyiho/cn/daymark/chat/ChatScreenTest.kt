/*
 * Drives the one-to-one chat screen and the in-app album end to end under Robolectric. Each test
 * signs up two users, seeds messages through the API as the other user, launches the app signed in
 * as ana and taps through the Compose UI. Results are mostly checked from bob's side by fetching
 * the thread over the API inside until. until advances the Compose clock and idles the main looper
 * in steps until its condition holds. The album tests route MediaStore reads and gallery writes
 * through the shadow content resolver, so they stay in memory. The last test sets ChatScreen as
 * the activity's content directly, with a draft, and records what it sends.
 */
package plan.jiyiho.cn.daymark.chat

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import java.io.ByteArrayOutputStream
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowContentResolver
import plan.jiyiho.cn.daymark.MainActivity
import plan.jiyiho.cn.daymark.data.EventRepository
import plan.jiyiho.cn.daymark.data.account.AuthResult
import plan.jiyiho.cn.daymark.data.testEvent
import plan.jiyiho.cn.daymark.domain.ChatMessage
import plan.jiyiho.cn.daymark.ui.ChatState
import plan.jiyiho.cn.daymark.ui.screens.ChatScreen
import plan.jiyiho.cn.daymark.ui.theme.DaymarkTheme

/** The chat with one person (ChatScreen) and the in-app album, between two users against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChatScreenTest : ChatUiTest() {
    /**
     * openMessages walks 我的 → 私信 first. Waiting for [last] after the tap means later steps start
     * on a thread that has loaded.
     */
    private fun openChat(name: String, last: String) {
        openMessages()
        press(name)
        see(last)
    }

    /**
     * The send control is looked up by its description rather than its text, hence desc = true.
     */
    private fun send(text: String) {
        type("输入消息", text)
        press("发送", desc = true)
    }

    /**
     * Fetches the thread over the API as [of] sees it with [with]. runBlocking makes it callable
     * from inside until's polling lambda.
     */
    private fun thread(of: AuthResult, with: AuthResult): List<ChatMessage> =
        runBlocking { api.messages(of.token, with.user.id, 0L) }.messages

    /**
     * Polls [what] until it returns true and fails with "not reached" once 15 s of wall-clock time
     * have passed. Each round moves the Compose clock 250 ms, idles the main looper and sleeps
     * briefly.
     */
    private fun until(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!what()) {
            // Runs only in the last round, just before the check below throws. It prints the
            // latest toast and the first root's semantics tree to show where the UI stopped.
            if (System.currentTimeMillis() >= end) println(org.robolectric.shadows.ShadowToast.getTextOfLatestToast() + "\n" + compose.onAllNodes(androidx.compose.ui.test.isRoot()).onFirst().printToString())
            check(System.currentTimeMillis() < end) { "not reached" }
            compose.mainClock.advanceTimeBy(250)
            // The view model's work resumes on the main looper, which only a node fetch would idle otherwise.
            shadowOf(Looper.getMainLooper()).idle()
            // The short real sleep lets threads other than main make progress between rounds.
            Thread.sleep(20)
        }
    }

    /** Opens the menu of the message showing [text] (the bubble's hold gesture, as its long-click action). */
    private fun menu(text: String) {
        see(text)
        // Matches every node that has a long-click action and holds the text somewhere beneath it.
        // When several match, the last one in the node list gets the action.
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.OnLongClick) and hasAnyDescendant(hasText(text)))
            .onLast().performSemanticsAction(SemanticsActions.OnLongClick)
        // Gives the menu 500 ms of Compose time to appear before the caller presses an item in it.
        compose.mainClock.advanceTimeBy(500)
    }

    /**
     * Encodes a blank w×h ARGB bitmap as JPEG at quality 90. The width can be read back after
     * decoding, which the original-size check relies on.
     */
    private fun jpeg(w: Int, h: Int) = ByteArrayOutputStream().also {
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
    }.toByteArray()

    @Test fun threadPagesBackTextAndEmojiGoOut() {
        val ana = signUp("ana")
        val bob = signUp("bob")
        // it + 1 numbers the messages 1 to 25, so 第25条 is the newest and 第1条 the oldest.
        repeat(25) { dm(bob, ana, "第${it + 1}条") }
        launchSignedIn(ana).use {
            openChat("bob", "第25条")
            // Only the newest page loads on open, so the oldest message is not shown yet.
            see("第1条", gone = true)
            // Scrolls the last scrollable node to index 0 to reach the top, where 查看更早的消息 loads
            // the older page.
            compose.onAllNodes(hasScrollToIndexAction()).onLast().performScrollToIndex(0)
            press("查看更早的消息")
            see("第1条")
            send("你好")
            // A lone emoji goes out as a big emoji.
            val grin = String(Character.toChars(0x1F600))
            press("表情", desc = true)
            press("表情 $grin", desc = true)
            press("发送", desc = true)
            // Checked on bob's side: the last two bodies must be the text and then the emoji
            // alone, in that order.
            until { thread(bob, ana).map { m -> m.body }.takeLast(2) == listOf("你好", grin) }
            see("你好")
        }
    }

    @Test fun aPostAMomentAndTheStagedPostGoOutAndOpen() {
        val ana = signUp("ana")
        val bob = signUp("bob")
        val mine = post(ana, "安娜的动态")
        // Saves a local event titled 毕业典礼 so that it can be picked under 时刻.
        runBlocking { EventRepository(context).save(testEvent("m1").copy(title = "毕业典礼")) }
        dm(bob, ana, "在吗")
        launchSignedIn(ana).use {
            openChat("bob", "在吗")
            press("更多", desc = true)
            press("动态", desc = true)
            press("安娜的动态")
            press("更多", desc = true)
            press("时刻", desc = true)
            press("毕业典礼")
            // Both attachments must reach bob: one message carrying ana's post id and one carrying
            // a moment with the event's title.
            until { thread(bob, ana).let { t -> t.any { m -> m.post?.id == mine.id } && t.any { m -> m.moment?.title == "毕业典礼" } } }
            // The post card opens the post; the name in the header opens the peer's profile.
            press("安娜的动态")
            see("评论")
            goBack(it)
            // bob has not posted at this point, so his profile shows 还没有动态.
            press("bob")
            see("还没有动态")
        }
        // Passed on from the circle: the post waits above the input and goes out with the text.
        val his = post(bob, "鲍勃的动态")
        // ana follows bob so that his new post appears in her circle feed.
        runBlocking { api.follow(ana.token, bob.user.id, true) }
        launchSignedIn(ana).use {
            openCircle()
            press("鲍勃的动态")
            press("更多", desc = true)
            // The author's name, then the same name among the recent contacts once they are in.
            until { compose.onAllNodesWithText("bob").fetchSemanticsNodes().size > 1 }
            compose.onAllNodesWithText("bob").onLast().performClick()
            see("要分享的动态")
            send("看看这个")
            // The staged post and the typed text must arrive together in one message.
            until { thread(bob, ana).any { m -> m.post?.id == his.id && m.body == "看看这个" } }
            // After sending, the 要分享的动态 strip is cleared.
            see("要分享的动态", gone = true)
        }
    }

    @Test fun imagesFromTheInAppAlbumGoOutOriginalAfterARetryAndAreSavedOrShared() {
        val ana = signUp("ana")
        val bob = signUp("bob")
        // The device album: two 2000 px photos in MediaStore.
        val photo = jpeg(2000, 1000)
        // Registered under the authority media. The provider answers every query with the same two
        // rows, ids 1 and 2 in bucket Camera, whatever projection or selection it is given.
        ShadowContentResolver.registerProviderInternal("media", object : ContentProvider() {
            override fun onCreate() = true
            override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor =
                MatrixCursor(arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME)).apply {
                    addRow(arrayOf<Any>(1L, "Camera"))
                    addRow(arrayOf<Any>(2L, "Camera"))
                }
            // Every insert returns id 9, the URI whose output stream is captured in gallery below,
            // so a saved image ends up there.
            override fun insert(uri: Uri, values: ContentValues?) = Uri.parse("${MediaStore.Images.Media.EXTERNAL_CONTENT_URI}/9")
            override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 1
            override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
            override fun getType(uri: Uri) = "image/jpeg"
        })
        // Both ids serve the same JPEG. The supplier builds a new stream on each open, so reading
        // one photo does not drain the other.
        listOf(1, 2).forEach { id ->
            shadowOf(context.contentResolver).registerInputStreamSupplier(Uri.parse("${MediaStore.Images.Media.EXTERNAL_CONTENT_URI}/$id")) { photo.inputStream() }
        }
        val gallery = ByteArrayOutputStream()
        shadowOf(context.contentResolver).registerOutputStream(Uri.parse("${MediaStore.Images.Media.EXTERNAL_CONTENT_URI}/9"), gallery)
        // With READ_MEDIA_IMAGES granted, the album opens directly instead of the 允许访问 prompt that
        // the next test goes through.
        shadowOf(context).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        server.circle.failUploads = 1
        dm(bob, ana, "发张图")
        launchSignedIn(ana).use { app ->
            openChat("bob", "发张图")
            press("更多", desc = true)
            press("相册", desc = true)
            press("选择", desc = true)
            // Two taps on 选择 pick both photos, which is why the send button then reads 发送 (2).
            press("选择", desc = true)
            // 原图 sends the photos at full size, which the width check below depends on.
            press("原图")
            press("发送 (2)")
            // The first upload fails; tapping it sends it again.
            press("发送失败 · 重试")
            until { thread(bob, ana).count { m -> m.image != null } == 2 }
            val url = thread(bob, ana).first { m -> m.image != null }.image!!
            // inJustDecodeBounds decodes only the header. A width of 2000 shows the upload was not
            // scaled down.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            URL(url).readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size, bounds) }
            assertEquals(2000, bounds.outWidth)
            press("2 张")
            press("图片 1", desc = true)
            press("保存")
            // Saving goes through a MediaStore insert whose id-9 URI writes into gallery, so any
            // bytes there mean the save went through.
            until { gallery.size() > 0 }
            press("分享")
            var started: Intent? = null
            // Sharing starts an activity. nextStartedActivity is read on the activity each round
            // until one appears.
            until { app.onActivity { a -> started = shadowOf(a).nextStartedActivity }; started != null }
            // The started intent carries the real one under EXTRA_INTENT, as a chooser does. That
            // inner intent must be ACTION_SEND with a stream URI from a file provider authority.
            val send = started!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(Intent.ACTION_SEND, send.action)
            assertTrue(send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.toString().contains(".fileprovider"))
        }
    }

    @Test fun withoutTheAlbumPermissionOnePhotoComesThroughTheSystemPicker() {
        val ana = signUp("ana")
        val bob = signUp("bob")
        // A picker URI with its own stream supplier. This test registers no media provider, so the
        // photo can only come from here.
        val uri = Uri.parse("content://media/picker/7")
        val bytes = jpeg(40, 30)
        shadowOf(context.contentResolver).registerInputStreamSupplier(uri) { bytes.inputStream() }
        dm(bob, ana, "发张图")
        launchSignedIn(ana).use { app ->
            openChat("bob", "发张图")
            press("更多", desc = true)
            press("相册", desc = true)
            // 允许访问 requests the permission. The block below answers the recorded request with
            // PERMISSION_DENIED, using its own request code.
            press("允许访问")
            app.onActivity { a ->
                val asked = shadowOf(a).lastRequestedPermission
                a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
            }
            press("从系统相册选一张")
            // Answers the picker launched for a result with RESULT_OK and the picker URI as its
            // data.
            app.onActivity { a -> shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri)) }
            until { thread(bob, ana).any { m -> m.image != null } }
        }
    }

    @Test fun reactionsRecallWithinTheWindowLongerForMembersAndReport() {
        val ana = signUp("ana")
        val bob = signUp("bob")
        dm(bob, ana, "来回应我")
        launchSignedIn(ana).use {
            openChat("bob", "来回应我")
            val thumb = String(Character.toChars(0x1F44D))
            menu("来回应我")
            press("表情 $thumb", desc = true)
            // The reaction is checked on bob's copy of the message.
            until { thread(bob, ana).first { m -> m.body == "来回应我" }.reactions.any { r -> r.emoji == thumb } }
            send("马上撤回")
            until { thread(bob, ana).any { m -> m.body == "马上撤回" } }
            // The id is kept so the recall is checked on this exact message.
            val quick = thread(bob, ana).first { m -> m.body == "马上撤回" }.id
            menu("马上撤回")
            press("撤回")
            see("你撤回了一条消息")
            assertTrue(thread(bob, ana).first { m -> m.id == quick }.recalled)
            menu("来回应我")
            press("举报")
            press("垃圾广告")
            press("提交")
            // ana's reports must contain the key user:<bob's id>.
            until { "user:${bob.user.id}" in runBlocking { api.reportMine(ana.token) } }
        }
        // Two minutes old: past the window of one minute, within a member's five.
        val old = dm(ana, bob, "两分钟前")
        server.chat.backdate(old.id, 120_000L)
        launchSignedIn(ana).use {
            openChat("bob", "两分钟前")
            menu("两分钟前")
            // Without membership the menu offers no 撤回 for this message.
            see("撤回", gone = true)
        }
        // makeMember sets the member flag on ana's account record, after which the same message
        // can be recalled.
        makeMember(ana)
        launchSignedIn(ana).use {
            openChat("bob", "两分钟前")
            menu("两分钟前")
            press("撤回")
            until { thread(bob, ana).first { m -> m.id == old.id }.recalled }
        }
    }

    @Test fun aBackgroundThePeerSharesIsAcceptedOrDeclined() {
        val ana = signUp("ana")
        val bob = signUp("bob")
        makeMember(bob)
        val file = java.io.File(context.cacheDir, "bg.jpg").apply { writeBytes(jpeg(60, 80)) }
        // The image is uploaded first and shared by the name the upload returns.
        val image = runBlocking { api.uploadImage(bob.token, file) }.name
        runBlocking { api.shareBg(bob.token, ana.user.id, image) }
        launchSignedIn(ana).use {
            openChat("bob", "对方想和你共用这张聊天背景")
            press("不用了")
            // single() also asserts that only one share exists at this point.
            until { thread(ana, bob).mapNotNull { m -> m.bgShare }.single().status == "declined" }
            // A second share is sent and the chat is reopened from the list, so 接受 acts on the new
            // one, which last() then checks.
            runBlocking { api.shareBg(bob.token, ana.user.id, image) }
            goBack(it)
            press("bob")
            press("接受")
            until { thread(ana, bob).mapNotNull { m -> m.bgShare }.last().status == "accepted" }
        }
    }

    @Test fun theDraftIsPrefilledAndSent() {
        val ana = signUp("ana")
        val bob = signUp("bob")
        val sent = mutableListOf<String>()
        launchSignedIn(ana).use {
            it.onActivity { a: Activity ->
                (a as MainActivity).setContent {
                    DaymarkTheme {
                        ChatScreen(
                            bob.user, ana.user, ChatState(peer = bob.user), null, emptyList(), emptyList(), null, null, {}, {}, {}, {},
                            {}, {}, { body -> sent += body }, {}, {}, {}, { _, _ -> }, { _, _, _ -> }, { _, _ -> }, { _, _ -> }, {},
                            {}, {}, {}, {}, {}, {}, draft = "草稿先写好",
                        )
                    }
                }
            }
            see("草稿先写好")
            press("发送", desc = true)
            // The draft must go out unchanged and exactly once.
            until { sent == listOf("草稿先写好") }
        }
    }
}
