/*
 * Tests editing the signed-in profile. Name, gender, password and email are changed on the account
 * page, and an avatar is picked through the system picker, cropped and uploaded. Each change is
 * confirmed on the server side: through api.me, a fresh api.login with the new password, a
 * server-issued bind code, or the bytes served at the avatar URL. NATIVE graphics mode lets the
 * JPEG written for the picker be encoded and decoded for real.
 */
package plan.jiyiho.cn.daymark.account

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import java.io.File
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import plan.jiyiho.cn.daymark.domain.Gender

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProfileEditTest : AccountUiTest() {

    /**
     * Blocks on api.me so it can be called inside waitUntil conditions.
     */
    private fun me(token: String) = runBlocking { api.me(token) }

    @Test fun nameGenderPasswordAndEmailAreSaved() {
        // An existing "taken" account makes the first save attempt fail with the name-taken
        // message.
        signUp("taken")
        val ana = signUp("ana")
        launchSignedIn(ana)
        openMe()
        tap("ana")
        waitText("账号与资料")
        replace("名字", "taken")
        tap("保存")
        waitText("这个名字已经有人用了")
        replace("名字", "安娜")
        tap("女")
        tap("保存")
        // Name and gender are saved together by the second save, so both must change on the
        // server.
        compose.waitUntil(30_000) { me(ana.token).let { it.username == "安娜" && it.gender == Gender.FEMALE } }

        tap("安全")
        type("当前密码", "not-mine")
        type("新密码", "secret2")
        tap("保存")
        waitText("当前密码不对")
        replace("当前密码", "secret1")
        tap("保存")
        // The new password is proven by a successful login under the new name "安娜".
        compose.waitUntil(30_000) { runCatching { runBlocking { api.login("安娜", "secret2") } }.isSuccess }

        tap("邮箱")
        replace("邮箱", "ana@new.test")
        tap("发送验证码")
        compose.waitUntil(30_000) { server.account.codeFor("ana@new.test", "bind") != null }
        // The bind code is issued only after the send request arrives, hence the wait just before.
        type("验证码", server.account.codeFor("ana@new.test", "bind")!!)
        tap("保存")
        waitText("现在绑定的是 ana@new.test")
    }

    @Test fun avatarIsPickedCroppedUploadedAndServed() {
        val ana = signUp("ana")
        // Writes a real 120×90 JPEG into the cache directory; its file Uri is handed back as the
        // picker's result.
        val picked = File(context.cacheDir, "picked.jpg").apply {
            outputStream().use { Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        }
        launchSignedIn(ana).use { app ->
            openMe()
            tap("ana")
            tap("换头像")
            app.onActivity {
                val request = shadowOf(it).nextStartedActivityForResult
                shadowOf(it).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
            }
            // The button waits for the picture to be decoded.
            compose.waitUntil(30_000) { compose.onAllNodes(hasText("更换") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
            tap("更换")
            // The dialog closes once the upload is answered (this wait also runs the main looper,
            // where the upload's view-model coroutine is posted when the crop resumes off it).
            waitText("编辑头像", gone = true)
            val served = URL(me(ana.token).avatar).readBytes()
            // More than 100 bytes served at the avatar URL shows that image data came back.
            assertTrue(served.size > 100)
        }
    }
}
