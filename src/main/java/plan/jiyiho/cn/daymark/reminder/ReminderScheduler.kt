/*
 * Keeps at most one AlarmManager alarm per event, delivered to ReminderReceiver. sync cancels any
 * existing alarm, computes the next reminder time with nextFireAt and sets an RTC_WAKEUP alarm.
 * The receiver calls sync again after showing, which chains periodic reminders. rescheduleAll runs
 * sync over every stored event, so alarms can be rebuilt from the store at any time.
 */
package plan.jiyiho.cn.daymark.reminder

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import java.util.Calendar
import java.util.TimeZone
import plan.jiyiho.cn.daymark.data.DaymarkStore
import plan.jiyiho.cn.daymark.data.EventDao
import plan.jiyiho.cn.daymark.domain.DaymarkEvent
import plan.jiyiho.cn.daymark.domain.EventMode
import plan.jiyiho.cn.daymark.domain.RecurrenceMath
import plan.jiyiho.cn.daymark.domain.TimingCalculator

object ReminderScheduler {
    private const val TAG = "Daymark"
    private const val ACTION_REMINDER = "plan.jiyiho.cn.daymark.action.REMINDER"
    const val EXTRA_EVENT_ID = "plan.jiyiho.cn.daymark.extra.EVENT_ID"
    private const val URI_PREFIX = "daymark://event/"

    fun sync(context: Context, event: DaymarkEvent) {
        val appContext = context.applicationContext
        // Cancelling first means an event with no future reminder ends up with no stale alarm.
        cancel(appContext, event.id)
        val at = nextFireAt(event, System.currentTimeMillis()) ?: return
        val alarms = appContext.getSystemService(AlarmManager::class.java) ?: return
        runCatching {
            // setAndAllowWhileIdle can fire during Doze but is not exact. Delivery may be somewhat
            // late.
            alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, alarmIntent(appContext, event.id))
        }.onFailure { Log.w(TAG, "reminder not scheduled: ${event.id}", it) }
    }

    fun cancel(context: Context, eventId: String) {
        val appContext = context.applicationContext
        val alarms = appContext.getSystemService(AlarmManager::class.java) ?: return
        val intent = alarmIntent(appContext, eventId)
        // Cancelling the PendingIntent as well drops the cached intent, not only the pending
        // alarm.
        alarms.cancel(intent)
        intent.cancel()
    }

    fun rescheduleAll(context: Context) {
        val appContext = context.applicationContext
        // This reads the database on the calling thread. Callers on the main thread should use
        // rescheduleAllAsync.
        val events = DaymarkStore.read(appContext) { db -> EventDao(db).list() }
        events.forEach { sync(appContext, it) }
    }

    fun rescheduleAllAsync(context: Context) {
        val appContext = context.applicationContext
        Thread({
            runCatching { rescheduleAll(appContext) }
                .onFailure { Log.w(TAG, "reschedule failed", it) }
        }, "daymark-reminders").start()
    }

    /**
     * Returns the epoch-millisecond time of the next reminder after now, or null if there is none.
     * For example, take an all-day event on the 10th with remindDays 2. Shifting the date gives
     * the 8th, and morningOf moves it to 09:00. If now is 10:00 on the 8th, that time has passed,
     * so a periodic event steps to its next occurrence while a one-off event returns null.
     */
    fun nextFireAt(event: DaymarkEvent, now: Long): Long? {
        if (event.remindDays < 0) return null
        val zone = TimingCalculator.zoneOf(event.timezone)
        val rule = event.recurrence
        var occurrence: Long? = when (event.mode) {
            // A periodic event with no rule yields a null occurrence, so no reminder is scheduled.
            EventMode.PERIODIC -> rule?.let { RecurrenceMath.nextOccurrence(event.targetAt, it, now, zone) }
            else -> event.targetAt.takeIf { it > now }
        }
        // Step through upcoming occurrences until the reminder time lies in the future.
        repeat(MAX_STEPS) {
            val base = occurrence ?: return null
            val fireAt = morningOf(shiftDays(base, -event.remindDays, zone), event.allDay, zone)
            if (fireAt > now) return fireAt
            // Only periodic events with a rule can advance past a reminder time that has already
            // passed.
            if (event.mode != EventMode.PERIODIC || rule == null) return null
            // The search continues from the occurrence just tried rather than from now.
            occurrence = RecurrenceMath.nextOccurrence(event.targetAt, rule, base, zone) ?: return null
        }
        // After MAX_STEPS occurrences whose reminder times are all past, the search gives up.
        return null
    }

    /**
     * Every event uses request code 0. The per-event data URI in reminderIntent keeps the
     * PendingIntents distinct, and it also lets cancel find the same alarm that sync set.
     */
    private fun alarmIntent(context: Context, eventId: String): PendingIntent =
        PendingIntent.getBroadcast(
            context,
            0,
            reminderIntent(context, eventId),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

    private fun reminderIntent(context: Context, eventId: String): Intent =
        Intent(context, ReminderReceiver::class.java).apply {
            action = ACTION_REMINDER
            data = Uri.parse(URI_PREFIX + eventId)
            putExtra(EXTRA_EVENT_ID, eventId)
        }

    /**
     * Adding Calendar.DATE keeps the local wall-clock time across daylight-saving changes, which
     * adding 24-hour multiples would not.
     */
    private fun shiftDays(ms: Long, days: Int, zone: TimeZone): Long =
        Calendar.getInstance(zone).apply {
            timeInMillis = ms
            add(Calendar.DATE, days)
        }.timeInMillis

    // All-day events are reminded at 9:00 local time.
    private fun morningOf(ms: Long, allDay: Boolean, zone: TimeZone): Long {
        // Timed events fire at the shifted event time itself.
        if (!allDay) return ms
        return Calendar.getInstance(zone).apply {
            timeInMillis = ms
            set(Calendar.HOUR_OF_DAY, 9)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis
    }

    private const val MAX_STEPS = 12
}
