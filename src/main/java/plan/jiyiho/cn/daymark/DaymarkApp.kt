package plan.jiyiho.cn.daymark

import android.app.Application
import android.content.Context
import plan.jiyiho.cn.daymark.data.DaymarkStore
import plan.jiyiho.cn.daymark.reminder.ReminderNotifications
import plan.jiyiho.cn.daymark.reminder.ReminderScheduler

class DaymarkApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Restore persisted state before anything else reads it.
        DaymarkStore.init(this)
        // The channel must exist before rescheduled reminders can post notifications on Android 8
        // and later.
        ReminderNotifications.ensureChannel(this)
        // Re-arm reminders on process start. Runs async so we don't block app start.
        ReminderScheduler.rescheduleAllAsync(this)
    }
}
