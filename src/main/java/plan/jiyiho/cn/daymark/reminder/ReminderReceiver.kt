/*
 * Handles a fired reminder alarm. It loads the event named by the id extra, posts its notification
 * and re-arms the next alarm. The work runs on a background thread, and goAsync keeps the
 * broadcast alive until finish.
 */
package plan.jiyiho.cn.daymark.reminder

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import plan.jiyiho.cn.daymark.data.DaymarkStore
import plan.jiyiho.cn.daymark.data.EventDao

class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // An intent without the id extra is ignored.
        val eventId = intent.getStringExtra(ReminderScheduler.EXTRA_EVENT_ID) ?: return
        val appContext = context.applicationContext
        // The PendingResult must be finished on every path, which the finally block guarantees.
        val pending = goAsync()
        Thread({
            try {
                val event = DaymarkStore.read(appContext) { db -> EventDao(db).get(eventId) }
                // A deleted event or a negative remindDays produces no notification and leaves no
                // further alarm armed.
                if (event != null && event.remindDays >= 0) {
                    ReminderNotifications.show(appContext, event)
                    // This is called after show so the next occurrence's reminder is scheduled
                    // from the current time.
                    ReminderScheduler.sync(appContext, event)
                }
            } catch (error: Exception) {
                Log.w("Daymark", "reminder delivery failed: $eventId", error)
            } finally {
                pending.finish()
            }
        }, "daymark-reminder").start()
    }
}
