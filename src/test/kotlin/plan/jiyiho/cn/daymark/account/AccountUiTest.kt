package plan.jiyiho.cn.daymark.account

import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import daymark.stubs.StandInServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import plan.jiyiho.cn.daymark.MainActivity
import plan.jiyiho.cn.daymark.data.EventSync
import plan.jiyiho.cn.daymark.data.account.AccountApi
import plan.jiyiho.cn.daymark.data.account.AccountStore
import plan.jiyiho.cn.daymark.data.account.AuthResult
import plan.jiyiho.cn.daymark.data.resetStore

/** MainActivity against the stand-in server, with helpers to make accounts and drive the screens. */
@Config(qualifiers = "w400dp-h860dp")
abstract class AccountUiTest {
    @get:Rule val compose = createEmptyComposeRule()
    val context: Application = RuntimeEnvironment.getApplication()
    val server = StandInServer().start()
    /** The client the app uses, talking to the stand-in as another device would. */
    val api = AccountApi()

    private val launched = mutableListOf<ActivityScenario<MainActivity>>()

    init {
        // The default view-model factory keeps the first test's Application for good; every test
        // here has its own app (and files), so its view model must get that one.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        // A sync pass cut off with the last test never cleared its process-wide running flag.
        EventSync::class.java.getDeclaredField("running").apply { isAccessible = true }.set(null, false)
    }

    // An activity left open keeps its composition running into the next test.
    @After fun tearDown() {
        launched.forEach { it.close() }
        server.stop()
        resetStore()
    }

    fun signUp(name: String, email: String = "$name@daymark.test", password: String = "secret1"): AuthResult = runBlocking {
        api.sendEmailCode(null, email, "register")
        api.register(email, server.account.codeFor(email, "register")!!, name, password)
    }

    /** Launches the app already signed in as [auth], as after an earlier sign-in on this device. */
    fun launchSignedIn(auth: AuthResult): ActivityScenario<MainActivity> {
        AccountStore(context).save(auth.token, auth.user)
        return launch()
    }

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { launched += it }

    fun waitText(text: String, gone: Boolean = false) = compose.waitUntil(30_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() == gone
    }

    /** Taps the last node showing [text] (a form's button comes after its same-named tab), or the [index]th. */
    fun tap(text: String, index: Int = -1) {
        waitText(text)
        val all = compose.onAllNodesWithText(text)
        val node = if (index < 0) all.onLast() else all[index]
        runCatching { node.performScrollTo() }
        node.performClick()
        compose.waitForIdle()
    }

    fun type(field: String, text: String) {
        compose.waitUntil(30_000) { compose.onAllNodesWithContentDescription(field).fetchSemanticsNodes().isNotEmpty() }
        val node = compose.onNodeWithContentDescription(field)
        runCatching { node.performScrollTo() }
        node.performTextInput(text)
    }

    fun replace(field: String, text: String) {
        compose.onNodeWithContentDescription(field).performTextReplacement(text)
    }

    fun back(app: ActivityScenario<MainActivity>) {
        app.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
    }

    fun openMe() {
        waitText("我的")
        compose.onAllNodesWithText("我的")[0].performClick()
    }
}
