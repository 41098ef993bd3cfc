/*
 * Rebuilds all reminder alarms after boot, a clock or timezone change, or an update of this app.
 * Alarms are lost on reboot and on package replacement. A clock or timezone change also moves the
 * local times the alarms were computed from. The rebuild runs on a background thread under
 * goAsync.
 */
package plan.jiyiho.cn.daymark.reminder

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class RescheduleReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Any action outside ACTIONS is ignored.
        if (intent.action !in ACTIONS) return
        val appContext = context.applicationContext
        val pending = goAsync()
        Thread({
            try {
                ReminderScheduler.rescheduleAll(appContext)
            } catch (error: Exception) {
                Log.w("Daymark", "reschedule after ${intent.action} failed", error)
            } finally {
                // The PendingResult is finished even when rescheduling throws.
                pending.finish()
            }
        }, "daymark-reschedule").start()
    }

    private companion object {
        val ACTIONS = setOf(
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_TIME_CHANGED,
            Intent.ACTION_TIMEZONE_CHANGED,
            Intent.ACTION_MY_PACKAGE_REPLACED,
        )
    }
}
