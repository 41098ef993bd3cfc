/*
 * Checks reminder alarms end to end through EventRepository and the system shadows. Saving an
 * event with remindDays arms one AlarmManager alarm at targetAt minus that many days, while
 * remindDays -1 or a delete cancels it. Firing ReminderReceiver posts a notification that opens
 * the event and arms the alarm again. A boot broadcast to RescheduleReceiver re-arms every stored
 * reminder. Receivers run asynchronously, so the tests poll with waitFor.
 */
package plan.jiyiho.cn.daymark.reminder

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import plan.jiyiho.cn.daymark.data.DAY
import plan.jiyiho.cn.daymark.data.EventRepository
import plan.jiyiho.cn.daymark.data.resetStore
import plan.jiyiho.cn.daymark.data.testEvent

@RunWith(RobolectricTestRunner::class)
class ReminderTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    private val repo = EventRepository(context)
    /**
     * A getter, so each read returns the shadow's current list rather than a snapshot.
     */
    private val alarms get() = shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms
    private val notifications get() = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications

    @Before fun setUp() {

        // Granting the runtime notification permission keeps posting from being refused.
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    @After fun tearDown() = resetStore()

    /**
     * Loops, idling the main looper and sleeping 20 ms between checks. After 5 s, check throws an
     * IllegalStateException naming the awaited thing.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun eventIdOf(intent: Intent) = intent.getStringExtra(ReminderScheduler.EXTRA_EVENT_ID)

    @Test fun savingWithReminderDaysArmsOneAlarmAndDeleteOrOffCancelsIt() = runBlocking {
        val event = testEvent("r", daysAhead = 5, remindDays = 2)
        repo.save(event)
        val alarm = alarms.single()
        // daysAhead 5 with remindDays 2 fires two DAYs before the target, so three days from now.
        assertEquals(event.targetAt - 2 * DAY, alarm.triggerAtTime)
        assertEquals("r", eventIdOf(shadowOf(alarm.operation).savedIntent))

        // remindDays -1 switches the reminder off, and saving cancels the armed alarm.
        repo.save(event.copy(remindDays = -1))
        assertTrue(alarms.isEmpty())
        repo.save(event)
        repo.delete("r")
        assertTrue(alarms.isEmpty())
    }

    @Test fun firedReminderPostsNotificationOpeningTheEventAndReArms() = runBlocking {
        repo.save(testEvent("n", daysAhead = 10, remindDays = 3))
        // Drops the alarm that save armed, so the later single alarm proves the receiver re-armed
        // it.
        ReminderScheduler.cancel(context, "n")

        // An explicit broadcast to the receiver, carrying the event id the way a fired alarm does.
        context.sendBroadcast(Intent(context, ReminderReceiver::class.java).putExtra(ReminderScheduler.EXTRA_EVENT_ID, "n"))
        waitFor("notification") { notifications.isNotEmpty() }

        val shown = notifications.single()
        // "android.title" is the key behind Notification.EXTRA_TITLE.
        assertEquals("event n", shown.extras.getString("android.title"))
        val open = shadowOf(shown.contentIntent).savedIntent
        assertEquals("plan.jiyiho.cn.daymark.MainActivity", open.component?.className)
        assertEquals("n", eventIdOf(open))
        waitFor("re-armed alarm") { alarms.size == 1 }
    }

    @Test fun bootBroadcastReArmsEveryReminder() = runBlocking {
        repo.save(testEvent("x", daysAhead = 4, remindDays = 1))
        // remindDays 0 still arms an alarm, on the target day, so it is one of the two expected.
        repo.save(testEvent("y", daysAhead = 6, remindDays = 0))
        ReminderScheduler.cancel(context, "x")
        ReminderScheduler.cancel(context, "y")
        assertTrue(alarms.isEmpty())

        // setClass makes the boot action explicit, so only RescheduleReceiver gets it.
        context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setClass(context, RescheduleReceiver::class.java))
        waitFor("two alarms") { alarms.size == 2 }
        assertEquals(setOf("x", "y"), alarms.map { eventIdOf(shadowOf(it.operation).savedIntent) }.toSet())
    }
}
