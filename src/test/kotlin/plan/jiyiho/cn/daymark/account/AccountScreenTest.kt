/*
 * Drives the account screens of MainActivity in Robolectric Compose tests and checks the outcome
 * in both the UI and the stored state. Each test first seeds accounts through the API with the
 * AccountUiTest helpers, then launches the app, opens the Me tab and fills forms found by label or
 * content description. Verification codes are read back from server.account.codeFor instead of
 * from mail. Results are checked against AccountStore on the device and against the server API.
 */
package plan.jiyiho.cn.daymark.account

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import plan.jiyiho.cn.daymark.data.account.AccountStore
import plan.jiyiho.cn.daymark.data.account.ApiException

@RunWith(RobolectricTestRunner::class)
class AccountScreenTest : AccountUiTest() {

    /**
     * The name "taken" is registered through the API first, so typing it into the sign-up form
     * must bring up the name-taken message before the real name is entered.
     */
    @Test fun registerFromTheMeTabThenSignOutAndBackIn() {
        signUp("taken")
        val app = launch()
        openMe()
        tap("登录 / 注册")
        tap("注册")
        type("邮箱", "xiaoman@daymark.test")
        tap("发送验证码")
        // A code exists only after the send request reaches the server, so the test polls for it
        // before typing it.
        compose.waitUntil(30_000) { server.account.codeFor("xiaoman@daymark.test", "register") != null }
        type("验证码", server.account.codeFor("xiaoman@daymark.test", "register")!!)
        type("名字", "taken")
        waitText("这个名字已经有人用了")
        replace("名字", "小满")
        waitText("这个名字可以用")
        type("密码", "secret1")
        tap("注册")
        waitText("账号与资料")
        assertEquals("小满", AccountStore(context).load()!!.user.username)
        // The Me tab shows the account and that it is not a member.
        back(app)
        waitText("小满")
        waitText("未开通")

        tap("小满")
        tap("退出登录")
        tap("退出")
        waitText("登录时迹")
        // Signing out clears the saved session, so load returns null until the next successful
        // sign-in.
        assertNull(AccountStore(context).load())
        type("名字、ID 或邮箱", "xiaoman@daymark.test")
        type("密码", "wrong-one")
        tap("登录")
        waitText("账号或密码不对")
        replace("密码", "secret1")
        tap("登录")
        waitText("账号与资料")
        assertEquals("小满", AccountStore(context).load()!!.user.username)
    }

    @Test fun resetPasswordNeedsTheMailedCode() {
        val old = signUp("lin")
        launch()
        openMe()
        tap("登录 / 注册")
        tap("找回密码")
        type("注册时的邮箱", "lin@daymark.test")
        tap("发送验证码")
        waitText("验证码已发到 lin@daymark.test")
        // A code other than the mailed one must be refused with "验证码不对" before the real code lets
        // the reset go on.
        type("验证码", "000000")
        tap("下一步")
        waitText("验证码不对")
        replace("验证码", server.account.codeFor("lin@daymark.test", "reset")!!)
        tap("下一步")
        type("新密码", "fresh-pass")
        tap("重设密码")
        waitText("密码已重设，用新密码登录")
        type("密码", "fresh-pass")
        tap("登录")
        waitText("账号与资料")
        // The reset ended the sessions that used the old password.
        assertEquals(401, (runCatching { runBlocking { api.me(old.token) } }.exceptionOrNull() as ApiException).status)
    }
}
