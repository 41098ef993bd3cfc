/*
 * Drives RearCast.cast under Robolectric, which starts RearCastActivity on an extra display and
 * reports a CastResult. A test adds that display through ShadowDisplayManager, saves an event and
 * runs cast off the test thread while pumping the main looper. It then launches the recorded start
 * itself so the cast can land. RearCast keeps state in statics (onAir, landed, abort), and
 * RootShell's probe fields are pinned by reflection before each test. tearDown closes the
 * activities first, then resets those statics and the store.
 */
package plan.jiyiho.cn.daymark.rear

import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.shadows.ShadowToast
import plan.jiyiho.cn.daymark.MainActivity
import plan.jiyiho.cn.daymark.data.EventRepository
import plan.jiyiho.cn.daymark.data.resetStore
import plan.jiyiho.cn.daymark.data.testEvent
import plan.jiyiho.cn.daymark.widget.dropStaleViewModelFactory

@RunWith(RobolectricTestRunner::class)
class RearCastTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context: Application = RuntimeEnvironment.getApplication()

    /**
     * Writes RootShell's private static fields by reflection; the null receiver works because they
     * are static.
     */
    private fun pinRootProbe(at: Long) = RootShell::class.java.run {
        getDeclaredField("probedAt").apply { isAccessible = true }.setLong(null, at)
        getDeclaredField("available").apply { isAccessible = true }.setBoolean(null, false)
    }

    /** No Shizuku binder under Robolectric; the host's own `su` (CI runs as root) is kept out by a cached "no root". */
    @Before fun noPrivilegedShell() {
        pinRootProbe(Long.MAX_VALUE)
        dropStaleViewModelFactory()
    }

    // An activity left open keeps its composition running into the next test in this JVM.
    private val opened = mutableListOf<ActivityScenario<*>>()

    @After fun tearDown() {
        // Scenarios close before the statics and store are reset, so no live composition sees the
        // reset.
        opened.forEach { it.close() }
        // Puts the pinned probe time back to zero after each test.
        pinRootProbe(0)
        RearGuard.stop(context)
        RearCast.onAir = false
        resetStore()
    }

    private fun click(text: String) {
        // Screens fill in asynchronously, so this waits up to 30 s for the text before clicking
        // it.
        compose.waitUntil(30_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(text).performClick()
    }

    /**
     * Polls up to 300 rounds, each idling the main looper and then sleeping 20 ms (about 6 s plus
     * idle time). A last assert reports "timed out" if the condition still fails.
     */
    private fun until(what: () -> Boolean) {
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            if (what()) return
            Thread.sleep(20)
        }
        assertTrue("timed out", what())
    }

    @Test fun castLandsOnTheStandInRearDisplayAndTheCastScreenStopsIt() {
        // addDisplay returns the new display's id; the qualifier string sets its size.
        val rear = ShadowDisplayManager.addDisplay("w904dp-h572dp")
        runBlocking { EventRepository(context).save(testEvent("a")) }
        val main = ActivityScenario.launch(MainActivity::class.java).also { opened += it }
        compose.waitUntil(30_000) { compose.onAllNodesWithText("event a").fetchSemanticsNodes().isNotEmpty() }
        // cast runs on the IO dispatcher so the test thread stays free to idle the main looper
        // while cast waits for the launch.
        val cast = CoroutineScope(Dispatchers.IO).async { RearCast.cast(context, "a") }
        lateinit var started: ShadowActivity.IntentForResult
        // Takes the start request that Robolectric recorded; reading it consumes it.
        until { shadowOf(context).nextStartedActivityForResult?.also { started = it } != null }
        assertEquals("a", started.intent.getStringExtra(RearCastActivity.EXTRA_EVENT_ID))
        // Robolectric records the start; launching it with the recorded options puts it on that display.
        val rearScenario = ActivityScenario.launch<RearCastActivity>(started.intent, started.options).also { opened += it }
        // cast completes only after RearCastActivity is up, and landed then holds the display it
        // came up on.
        until { cast.isCompleted }
        assertEquals(CastResult.Success, runBlocking { cast.await() })
        assertEquals(rear, RearCast.landed)
        rearScenario.onActivity { assertEquals(rear, it.display!!.displayId) }

        // Back on the phone's screen, Detail → 投放背屏 opens the cast screen, which offers to stop the cast.
        rearScenario.moveToState(Lifecycle.State.CREATED)
        main.moveToState(Lifecycle.State.RESUMED)
        click("event a"); click("投放背屏"); click("取消投放")
        compose.waitUntil(30_000) { ShadowToast.getTextOfLatestToast() == "已结束投放" }
        assertFalse(RearCast.onAir)
        // Stopping starts RearCastActivity again, this time with no event id.
        val stop = shadowOf(context).nextStartedActivity
        assertEquals(RearCastActivity::class.java.name, stop.component?.className)
        assertNull("the stop intent carries no event", stop.getStringExtra(RearCastActivity.EXTRA_EVENT_ID))
    }

    @Test fun withoutARearDisplayTheCastReportsNoRear() {
        // With only the default display there is nowhere to cast, and no activity is started.
        assertEquals(CastResult.NoRear, runBlocking { RearCast.cast(context, "a") })
        assertNull(shadowOf(context).nextStartedActivity)
    }

    /** Under a compose rule the screen's toasts would run off the main thread, so this is the cast itself. */
    @Test fun aLaunchThatNeverLandsWithoutAChannelNeedsOne() {
        // The start is recorded but never launched here, so the cast never lands. With the root
        // probe pinned to unavailable, cast reports NeedChannel and sets RearCast.abort.
        ShadowDisplayManager.addDisplay("w904dp-h572dp")
        assertEquals(CastResult.NeedChannel, runBlocking { RearCast.cast(context, "a") })
        assertTrue(RearCast.abort)
    }
}
