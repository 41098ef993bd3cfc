/*
 * Robolectric tests for the home-screen widgets: the providers' drawn art and tap targets, the
 * configuration activity's stored choice and result, and the widget manager screen inside
 * MainActivity. Widgets are bound through the shadow AppWidgetManager and data goes in through
 * EventRepository. A save or notifyWidgets makes the provider redraw off the main thread, so each
 * check polls the main looper with until() before reading the views. A tap is read back as the
 * event id extra of the activity the click started. The view model factory is dropped before each
 * test, and open scenarios are closed and the store reset after it.
 */
package plan.jiyiho.cn.daymark.widget

import android.app.Activity
import android.app.Application
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.widget.ImageView
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import plan.jiyiho.cn.daymark.MainActivity
import plan.jiyiho.cn.daymark.R
import plan.jiyiho.cn.daymark.data.EventRepository
import plan.jiyiho.cn.daymark.data.resetStore
import plan.jiyiho.cn.daymark.data.testEvent
import plan.jiyiho.cn.daymark.reminder.ReminderScheduler

/**
 * `by viewModels()` takes AndroidViewModelFactory's process-wide instance, which keeps the first
 * test's Application; a later test's activities would get a view model of a stale app.
 */
internal fun dropStaleViewModelFactory() =
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)

/** Native graphics, so the renderer's bitmap holds real pixels. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context: Application = RuntimeEnvironment.getApplication()
    // The shadow keeps the views each provider update sets, which view(), art() and tap() read
    // back.
    private val widgets = shadowOf(AppWidgetManager.getInstance(context))
    private val repo = EventRepository(context)

    @Before fun setUp() = dropStaleViewModelFactory()

    // An activity left open keeps its composition running into the next test in this JVM.
    private val opened = mutableListOf<ActivityScenario<*>>()

    @After fun tearDown() {
        opened.forEach { it.close() }
        resetStore()
    }

    /** The provider loads on its own thread and posts the views back to the main looper. */
    private fun until(what: () -> Boolean) {
        // 200 rounds of idling plus a 20 ms sleep each give roughly four seconds. A last check
        // then fails with "timed out".
        repeat(200) {
            // Runs the tasks the provider's thread has posted so far; the test looper does not run
            // them on its own.
            shadowOf(Looper.getMainLooper()).idle()
            if (what()) return
            Thread.sleep(20)
        }
        assertTrue("timed out", what())
    }

    /** Places widget [id] of [provider]; its views come from the provider's update broadcasts. */
    private fun place(id: Int, provider: Class<out DaymarkWidgetProvider>) =
        widgets.addBoundWidget(id, AppWidgetProviderInfo().apply { this.provider = ComponentName(context, provider) })

    // Both !! throw when the widget has no views yet or the layout lacks viewId, so call this only
    // after until() has seen the art.
    private fun <V : View> view(id: Int, viewId: Int): V = widgets.getViewFor(id)!!.findViewById<V>(viewId)!!

    // Null-safe form used as the readiness check: null until an update has put a bitmap drawable
    // on widget_art.
    private fun art(id: Int) = widgets.getViewFor(id)?.findViewById<ImageView>(R.id.widget_art)?.drawable as? BitmapDrawable

    /** Taps [viewId] in widget [id] and returns the event id the app is opened with. */
    private fun tap(id: Int, viewId: Int): String? {
        // Clicking a view inflated from RemoteViews fires its click intent, and Robolectric
        // records the started activity instead of opening it.
        view<View>(id, viewId).performClick()
        // Null both when no activity was started and when the intent has no event id.
        // nextStartedActivity also removes the entry, so a later tap never reads an earlier one.
        return shadowOf(context).nextStartedActivity?.getStringExtra(ReminderScheduler.EXTRA_EVENT_ID)
    }

    @Test fun updateDrawsTheArtAndOneTapTargetPerListRow() {
        val id = 1
        place(id, DaymarkWidgetProvider::class.java)
        // Each save notifies the placed widgets.
        runBlocking { repo.save(testEvent("a", daysAhead = 3)); repo.save(testEvent("b", daysAhead = 9)) }
        until { art(id) != null }
        val bitmap = art(id)!!.bitmap
        // Zero is a fully transparent pixel, so any other value at the centre shows the provider
        // drew something.
        assertNotEquals("art is drawn", 0, bitmap.getPixel(bitmap.width / 2, bitmap.height / 2))
        // Rows run nearest first: a is 3 days ahead and b is 9, so hit_1 opens a and hit_2 opens
        // b.
        assertEquals("a", tap(id, R.id.widget_hit_1))
        assertEquals("b", tap(id, R.id.widget_hit_2))
        // With only two events stored, the third row's tap target is hidden.
        assertEquals(View.GONE, view<View>(id, R.id.widget_hit_3).visibility)
        // The root's own tap carries no event id.
        assertEquals(null, tap(id, R.id.widget_root))

        // A theme change redraws with the stored choice.
        val light = bitmap.getPixel(2, bitmap.height / 2)
        // notifyWidgets sends the update that redraws the widget with the stored theme.
        runBlocking { repo.setMeta("theme", "dark"); repo.notifyWidgets() }
        // The art is fetched anew each round because the redraw sets a new bitmap. The pixel at x
        // 2, mid height, is compared against the light one.
        until { art(id)!!.bitmap.run { getPixel(2, height / 2) } != light }
    }

    @Test fun configActivityStoresTheChoiceRedrawsAndReturnsOk() {
        val now = System.currentTimeMillis()
        val id = 2
        place(id, DaymarkSquareWidgetProvider::class.java)
        // Both events use the same now, so near (2 days) and far (40 days) are measured against
        // one clock.
        runBlocking { repo.save(testEvent("near", 2, now = now)); repo.save(testEvent("far", 40, now = now)) }
        until { art(id) != null }
        // Before any configuration, the square widget falls back to the nearest event.
        assertEquals("the nearest event by default", "near", tap(id, R.id.widget_hit))

        val intent = Intent(context, WidgetConfigActivity::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
        val scenario = ActivityScenario.launchActivityForResult<WidgetConfigActivity>(intent)
        // Waits for the list to load. far may lie below the visible area, hence the scroll within
        // the scrollable list.
        compose.waitUntil(30_000) { compose.onAllNodesWithText("event near").fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("event far"))
        compose.onNodeWithText("event far").performClick()
        compose.onNodeWithText("保存").performClick()
        // The choice is stored asynchronously, so the result is read only once the store shows far
        // for this widget id and Compose is idle.
        compose.waitUntil(30_000) { runBlocking { repo.widgetEventId(id) } == "far" }
        compose.waitForIdle()
        // RESULT_OK with EXTRA_APPWIDGET_ID in the result is what a launcher expects from a widget
        // configuration activity.
        assertEquals(Activity.RESULT_OK, scenario.result.resultCode)
        assertEquals(id, scenario.result.resultData.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
        // The redraw after saving also runs off the main thread, so the tap is polled until it
        // opens far.
        until { tap(id, R.id.widget_hit) == "far" }
    }

    @Test fun backingOutOfTheConfigActivityReturnsCanceled() {
        val id = 3
        place(id, DaymarkSquareWidgetProvider::class.java)
        val intent = Intent(context, WidgetConfigActivity::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
        val scenario = ActivityScenario.launchActivityForResult<WidgetConfigActivity>(intent)
        // Backing out gives RESULT_CANCELED, which tells a launcher not to add the widget, and
        // stores no event for the id.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        assertEquals(Activity.RESULT_CANCELED, scenario.result.resultCode)
        assertEquals(null, runBlocking { repo.widgetEventId(id) })
    }

    // With substring true, any text containing the given one matches, as for the message checked
    // after a failed pin.
    private fun waitFor(text: String, substring: Boolean = false) =
        compose.waitUntil(30_000) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    // onNodeWithText asserts a single match, so this fails if the text shows more than once.
    private fun click(text: String) {
        waitFor(text)
        compose.onNodeWithText(text).performClick()
    }

    // A phone-sized window: the default one leaves 偏好设置 under the tab bar.
    @Config(qualifiers = "w400dp-h860dp")
    @Test fun managerListsPlacedWidgetsPinsAShapeAndReopensAChoice() {
        place(4, DaymarkRowWidgetProvider::class.java)
        // Widget 4 is tied to event a through the repository, so the manager should list it by
        // shape and event title.
        runBlocking { repo.save(testEvent("a")); repo.configureWidget(4, repo.find("a")) }
        // Kept in opened so tearDown closes it.
        opened += ActivityScenario.launch(MainActivity::class.java)
        click("我的"); click("偏好设置"); click("小组件")
        waitFor("一行 · event a")

        click("方形")
        click("添加到桌面")
        // Pin support is off in the shadow at first, so the first request only shows this message.
        // After it is enabled, the same tap pins exactly one square widget.
        waitFor("这个桌面不支持一键添加", substring = true)
        widgets.setRequestPinAppWidgetSupported(true)
        click("添加到桌面")
        assertEquals(1, AppWidgetManager.getInstance(context).getAppWidgetIds(ComponentName(context, DaymarkSquareWidgetProvider::class.java)).size)

        // Tapping a listed widget reopens its configuration: the started intent names
        // WidgetConfigActivity and carries the widget's id.
        compose.onNodeWithText("一行 · event a").performScrollTo().performClick()
        val reopen = shadowOf(context).nextStartedActivity
        assertEquals(WidgetConfigActivity::class.java.name, reopen.component?.className)
        assertEquals(4, reopen.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
    }
}
