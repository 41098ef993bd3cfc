/*
 * Launches MainActivity under Robolectric with a compose rule. On a first run the home tab shows
 * the sample events, and the tabs swap screens. A theme stored in the repository's meta decides
 * whether the status bars are light. Every scenario is tracked in opened and closed in tearDown
 * before the store is reset.
 */
package plan.jiyiho.cn.daymark.ui

import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.view.WindowCompat
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import plan.jiyiho.cn.daymark.MainActivity
import plan.jiyiho.cn.daymark.data.EventRepository
import plan.jiyiho.cn.daymark.data.SampleEvents
import plan.jiyiho.cn.daymark.data.resetStore

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context: Application = RuntimeEnvironment.getApplication()

    // An activity left open keeps its composition running into the next test in this JVM.
    private val opened = mutableListOf<ActivityScenario<MainActivity>>()

    @After fun tearDown() {
        opened.forEach { it.close() }
        resetStore()
    }

    private fun launch(theme: String? = null): ActivityScenario<MainActivity> {
        // The theme is written before launch so the activity finds it when it reads its settings
        // at startup.
        theme?.let { runBlocking { EventRepository(context).setMeta("theme", it) } }
        return ActivityScenario.launch(MainActivity::class.java).also { opened += it }
    }

    private fun waitForText(text: String) =
        compose.waitUntil(30_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test fun firstRunOpensHomeWithTheSamplesAndTabsSwitchScreens() {
        launch()
        // After resetStore the store is empty, so launching seeds SampleEvents; the first sample's
        // title marks the home list.
        val sample = SampleEvents.build(context).first().title
        waitForText(sample)
        compose.onNodeWithText("时迹").assertExists()

        compose.onNodeWithText("模板").performClick()
        // "模板" replaces the home list, so the test waits for the sample to disappear before
        // switching back with "时刻".
        compose.waitUntil(5_000) { compose.onAllNodesWithText(sample).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("时刻").performClick()
        waitForText(sample)
    }

    @Test fun storedThemeDecidesLightOrDarkBars() {
        val sample = SampleEvents.build(context).first().title
        // Each stored theme is paired with the expected light-status-bar flag: "dark" should give
        // dark bars.
        for ((stored, lightBars) in listOf("dark" to false, "light" to true)) {
            // use closes each scenario at the end of its iteration, so the two launches never
            // overlap.
            launch(stored).use { scenario ->
                // The events load after the settings are read.
                waitForText(sample)
                compose.waitForIdle()
                scenario.onActivity {
                    val bars = WindowCompat.getInsetsController(it.window, it.window.decorView)
                    // The stored theme is the assert message, so a failure names the case.
                    assertEquals(stored, lightBars, bars.isAppearanceLightStatusBars)
                }
            }
        }
    }
}
