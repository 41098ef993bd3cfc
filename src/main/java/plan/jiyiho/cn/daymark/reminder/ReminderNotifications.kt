/*
 * Builds and posts the reminder notification for a single event. ensureChannel registers a ringing
 * channel and a silent channel. show checks the posting permission and formats a countdown line
 * from remindDays plus a clock string from TimingCalculator. It then attaches a tap intent that
 * opens MainActivity on that event. channelId reads the stored "reminder_channel" value on every
 * post, so changing the sound setting affects the next notification without recreating any
 * channel.
 */
package plan.jiyiho.cn.daymark.reminder

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import plan.jiyiho.cn.daymark.MainActivity
import plan.jiyiho.cn.daymark.R
import plan.jiyiho.cn.daymark.data.DaymarkStore
import plan.jiyiho.cn.daymark.data.EventDao
import plan.jiyiho.cn.daymark.domain.DaymarkEvent
import plan.jiyiho.cn.daymark.domain.ReminderSound
import plan.jiyiho.cn.daymark.domain.TimingCalculator

object ReminderNotifications {
    private const val TAG = "Daymark"
    private const val CHANNEL_ID = "reminder"
    private const val SILENT_CHANNEL_ID = "reminder_silent"

    fun ensureChannel(context: Context) {
        // Channels exist only from API 26. On older versions NotificationCompat ignores the
        // channel id given to the builder.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "时刻提醒", NotificationManager.IMPORTANCE_DEFAULT))
        val silent = NotificationChannel(SILENT_CHANNEL_ID, "时刻提醒（静音）", NotificationManager.IMPORTANCE_LOW)
        // Once a channel has been created, its sound, vibration and importance stay fixed. Calling
        // this again with the same id does not reset them.
        silent.setSound(null, null)
        silent.enableVibration(false)
        manager.createNotificationChannel(silent)
    }

    fun show(context: Context, event: DaymarkEvent) {
        if (!canPost(context)) return
        val zone = TimingCalculator.zoneOf(event.timezone)
        val result = TimingCalculator.of(event)
        val clock = TimingCalculator.meta(result, zone)
        // A remindDays of 0 means the reminder falls on the event day itself. Any other value is
        // shown as a count of days, for example "还有 3 天" when remindDays is 3.
        val text = if (event.remindDays == 0) "就是今天 · $clock" else "还有 ${event.remindDays} 天 · $clock"
        val open = Intent(context, MainActivity::class.java).apply {
            action = "plan.jiyiho.cn.daymark.action.OPEN_EVENT"
            // With request code 0 for every event, PendingIntents are told apart by
            // Intent.filterEquals, which compares the data URI but not extras. This per-event URI
            // keeps each event's tap target separate.
            data = Uri.parse("daymark://event/" + event.id)
            putExtra(ReminderScheduler.EXTRA_EVENT_ID, event.id)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        val pending = PendingIntent.getActivity(
            context,
            0,
            open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(context, channelId(context))
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(event.title)
            .setContentText(text)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setAutoCancel(true)
            .setShowWhen(false)
            .setContentIntent(pending)
            .build()
        runCatching {
            // The id is event.id.hashCode(), so a later reminder for the same event replaces the
            // earlier one. Two event ids with the same hash would also overwrite each other. A
            // rejected post is logged instead of thrown.
            NotificationManagerCompat.from(context).notify(event.id.hashCode(), notification)
        }.onFailure { Log.w(TAG, "notification rejected", it) }
    }

    private fun channelId(context: Context): String {
        val key = runCatching {
            // Any failure reading the store becomes a null key, which is passed to fromKey.
            DaymarkStore.read(context) { db -> EventDao(db).getMeta("reminder_channel") }
        }.getOrNull()
        return when (ReminderSound.fromKey(key)) {
            ReminderSound.RING -> CHANNEL_ID
            ReminderSound.SILENT -> SILENT_CHANNEL_ID
        }
    }

    /**
     * Before API 33, posting needs no runtime permission.
     */
    private fun canPost(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
}
