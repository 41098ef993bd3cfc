package plan.jiyiho.cn.daymark.ui.screens

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.platform.app.InstrumentationRegistry
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import plan.jiyiho.cn.daymark.MainActivity
import plan.jiyiho.cn.daymark.domain.EventOrdering
import plan.jiyiho.cn.daymark.reminder.ReminderNotifications
import plan.jiyiho.cn.daymark.reminder.ReminderScheduler
import plan.jiyiho.cn.daymark.widget.DaymarkWidgetProvider

/** Home's sort mode (reorder, delete, reset) and opening an event from a notification or a widget. */
class EventHomeTest : EventsUiTest() {
    @Test fun homeSortModeReordersDeletesAndResetsAndTheOrderSurvivesARestart() {
        fun order() = runBlocking { EventOrdering.sorted(repo.list(), System.currentTimeMillis(), repo.isManualOrder()).map { it.title } }
        val initial = launch().use {
            val initial = order()
            node(initial[1]).performTouchInput { longClick() }
            waitFor("完成")
            // One drag over the three rows below takes the card to the end.
            node(initial[1]).performTouchInput {
                down(center)
                repeat(20) { moveBy(Offset(0f, height / 5f)) }
                up()
            }
            until { order() != initial }
            click("完成")
            initial
        }
        val moved = order()
        assertEquals(initial - initial[1] + initial[1], moved)
        launch().use {
            // The long press opens sort mode with that card picked.
            node(moved[0]).performTouchInput { longClick() }
            click("删除")
            click("删除", 1)
            until { stored().none { e -> e.title == moved[0] } }
            node(moved[1]).performTouchInput { longClick() }
            click("恢复默认")
            until { !runBlocking { repo.isManualOrder() } }
            assertEquals(initial.filter { it != moved[0] }, order())
        }
    }

    @Test fun reminderAndWidgetTapsOpenTheirEventAlsoIntoTheRunningApp() {
        val widgetTap = { id: String? ->
            Intent(context, MainActivity::class.java).putExtra(DaymarkWidgetProvider.EXTRA_FROM_WIDGET, true).apply {
                id?.let { putExtra(ReminderScheduler.EXTRA_EVENT_ID, it) }
            }
        }
        val other = samples[1]
        // The reminder notification's own tap intent.
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ReminderNotifications.show(context, other)
        val notified = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.single()
        val reminderTap = shadowOf(notified.contentIntent).savedIntent
        val start = widgetTap(voyager.id)
        launch(start).use { scenario -> try {
            waitFor(voyager.title)
            scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, reminderTap) }
            waitFor(other.title)
            waitGone(voyager.title)
            back()
            waitFor(voyager.title)
            click(other.title)
            waitFor("存为图片")
            scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, widgetTap(null)) }
            waitFor("记录")
            waitGone("存为图片")
        } finally {
            // onNewIntent makes the tap the activity's intent, and ActivityScenario finds its activity
            // by that intent's action and data: without the launch one back, close() waits for good.
            scenario.onActivity { it.intent = start }
        } }
    }
}
