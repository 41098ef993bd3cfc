/*
 * Tests the 私信 section: conversation order and unread counts, the notice and interaction lists and
 * their read state, and the thumbnail on a like. Each test seeds data through the API as other
 * users and launches the app signed in as ana. It then checks the screen, plus server state
 * through the API or the view model.
 */
package plan.jiyiho.cn.daymark.chat

import android.graphics.Bitmap
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import plan.jiyiho.cn.daymark.ui.DaymarkViewModel

/** 我的 → 私信: conversations, notices and interactions. */
@RunWith(RobolectricTestRunner::class)
class MessagesTest : ChatUiTest() {
    @Test fun conversationsNewestFirstWithUnreadCountsAndRefreshedOnResume() {
        val ana = signUp("ana")
        val bob = signUp("bob")
        val carol = signUp("carol")
        dm(bob, ana, "鲍勃的消息")
        dm(carol, ana, "卡萝的第一条")
        dm(carol, ana, "卡萝的第二条")
        launchSignedIn(ana).use {
            openMessages()
            see("卡萝的第二条")
            see("鲍勃的消息")
            // top() compares row positions: carol's newer message puts her row above bob's.
            assertTrue(top("carol") < top("bob"))
            // carol has 2 unread and bob 1. These checks only need the badge texts to be present
            // somewhere.
            see("2")
            see("1")
            // Written while the app is in the background: coming back shows it on top.
            it.moveToState(Lifecycle.State.CREATED)
            dm(bob, ana, "鲍勃回来了")
            it.moveToState(Lifecycle.State.RESUMED)
            see("鲍勃回来了")
            assertTrue(top("bob") < top("carol"))
        }
    }

    @Test fun noticesAndInteractionsAreMarkedReadAndAnInteractionOpensItsPost() {
        val ana = signUp("ana")
        val bob = signUp("bob")
        val post = post(ana, "安娜的正文", title = "安娜的标题")
        runBlocking {
            api.like(bob.token, post.id)
            api.comment(bob.token, post.id, "写得真好", null)
        }
        server.chat.publishNotice("维护通知", "今晚十点停机维护")
        launchSignedIn(ana).use {
            openMessages()
            see("维护通知")
            see("bob 评论了你：写得真好")
            press("系统通知")
            see("今晚十点停机维护")
            // Opening 系统通知 must mark the notices read on the server, dropping unread to 0.
            assertEquals(0, runBlocking { api.notices(ana.token) }.summary.unread)
            goBack(it)
            press("互动消息")
            see("「写得真好」")
            assertEquals(0, runBlocking { api.interactions(ana.token) }.summary.unread)
            // Tapping the interaction opens the commented post, whose body is then shown.
            press("「写得真好」")
            see("安娜的正文")
        }
    }

    @Test fun aLikeOnAPostWithPhotosCarriesItsFirstPhotoAsTheThumb() {
        val ana = signUp("ana")
        val bob = signUp("bob")
        // Writes an 8×8 JPEG to the cache and uploads it. The returned name becomes the post's
        // only image.
        val file = File(context.cacheDir, "p.jpg").apply { outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) } }
        val name = runBlocking { api.uploadImage(ana.token, file) }.name
        val post = runBlocking { api.createPost(ana.token, "", "有图的动态", emptyList(), listOf(name), null) }.post
        runBlocking { api.like(bob.token, post.id) }
        launchSignedIn(ana).use { app ->
            openMessages()
            press("互动消息")
            see("赞了你的动态")
            // The view model must hold exactly one interaction, whose postThumb equals the post's
            // first image.
            app.onActivity { assertEquals(post.images.first(), ViewModelProvider(it)[DaymarkViewModel::class.java].interactions.value.single().postThumb) }
        }
    }
}
