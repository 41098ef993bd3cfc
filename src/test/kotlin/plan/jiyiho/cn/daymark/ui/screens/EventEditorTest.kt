/*
 * Covers creating, editing and template-applying flows in the event editor, using EventsUiTest's
 * helpers and the stored events as the source of truth. Each test fills the form through the UI,
 * saves and then reads the stored event to check its fields. The expected date and hour come from
 * nextHour, the hour the editor opens on. Camera and gallery results are answered through the
 * scenario, and a failed save is forced by deleting the staged photo before saving.
 */
package plan.jiyiho.cn.daymark.ui.screens

import android.app.AlarmManager
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import plan.jiyiho.cn.daymark.domain.EventMode

/** New event, edit, the templates tab's apply, and the editor's rules (ask before leaving, failed save). */
class EventEditorTest : EventsUiTest() {
    /**
     * Reads one Calendar field of this epoch-millis value in the default time zone.
     */
    private fun Long.field(f: Int) = Calendar.getInstance().also { it.timeInMillis = this }.get(f)
    /**
     * The top of the next hour: at 14:37 this gives 15:00, and at 23:37 it gives 00:00 the next
     * day, so the day label follows.
     */
    private fun nextHour() = Calendar.getInstance().apply { set(Calendar.MINUTE, 0); add(Calendar.HOUR_OF_DAY, 1) }.timeInMillis

    @Test fun newEventIsSavedShownOnHomeAndOpensItsDetail() {
        launch().use { scenario ->
            click("记录")
            field(0).performTextInput("搬家")
            click("周期")
            click("每月")
            click("全天")
            val day = SimpleDateFormat("yyyy年M月d日 EEE", Locale.CHINA).format(nextHour())
            // The last matching label is clicked, since the same text can appear more than once on
            // screen.
            click(day, count(day) - 1)
            click("20", count("20") - 1)
            click("前3天")
            click("更多")
            click("鎏金", count("鎏金") - 1)
            click("使用这套")
            field(1).performTextInput("带上猫")
            click("相册")
            answer(scenario, picture("cover.jpg"))
            click("作卡片")
            click("保存")
            waitFor("存为图片")
            val e = stored().first { it.title == "搬家" }
            assertEquals(EventMode.PERIODIC, e.mode)
            assertEquals("monthly", e.recurrence?.freq)
            assertTrue(e.allDay)
            assertEquals(20, e.targetAt.field(Calendar.DAY_OF_MONTH))
            assertEquals(3, e.remindDays)
            // The 鎏金 template is stored as T27.
            assertEquals("T27", e.templateId)
            assertEquals("带上猫", e.notes)
            assertNotNull(e.coverMediaId)
            assertTrue(e.coverAsCard)
            back()
            waitFor("记录")
            assertEquals(1, count("搬家"))
        }
    }

    @Test fun editorAsksBeforeLeavingAndKeepsTheFormWhenTheSaveFails() {
        launch().use { scenario ->
            // Unchanged, back leaves at once; changed, it asks first.
            click("记录")
            back()
            waitFor("记录")
            click("记录")
            field(0).performTextInput("体检")
            back()
            click("继续编辑")
            // A camera shot becomes the cover.
            click("拍照")
            // The capture intent carries the output URI; writing a JPEG to the cache file it names
            // stands in for the camera's photo.
            val shot = asked(scenario)
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.action)
            File(context.cacheDir, "capture/" + shot.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.lastPathSegment).writeBytes(jpeg())
            answer(scenario, null, shot)
            waitFor("作卡片")
            // The staged photo is gone when the save runs: the save fails, the form stays.
            File(context.cacheDir, "incoming").listFiles()!!.forEach { it.delete() }
            click("保存")
            compose.waitUntil(30_000) { count("没保存成功", true) > 0 }
            assertTrue(count("体检") > 0)
            assertTrue(stored().none { it.title == "体检" })
            back()
            click("放弃")
            waitFor("记录")
            assertEquals(0, count("体检"))
        }
    }

    @Test fun editingAnEventUpdatesHomeAndDetailAndReschedulesItsReminder() {
        val newYear = samples[2]
        launch().use {
            val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
            // The count before editing, so the reschedule can be checked as exactly one more
            // alarm.
            val before = alarms.scheduledAlarms.size
            openDetail(newYear.title)
            compose.onNodeWithContentDescription("编辑").performClick()
            field(0).performTextClearance()
            field(0).performTextInput("元旦")
            click("前7天")
            // A template from the mini row.
            click("发布")
            click("保存")
            waitFor("存为图片")
            waitFor("元旦")
            assertEquals(7, event(newYear.id).remindDays)
            // The 发布 template from the mini row is stored as T15.
            assertEquals("T15", event(newYear.id).templateId)
            assertEquals(before + 1, alarms.scheduledAlarms.size)
            back()
            waitFor("记录")
            waitFor("元旦")
            assertEquals(0, count(newYear.title))
        }
    }

    @Test fun templatesTabAppliesAnOfficialTemplateToANewEvent() {
        launch().use {
            click("模板")
            click("鎏金")
            click("用这套记录")
            field(0).performTextInput("开学")
            // The hour wheel, turned half a day from the hour it opens on.
            val hour = (nextHour().field(Calendar.HOUR_OF_DAY) + 12) % 24
            compose.onAllNodes(hasScrollToIndexAction())[0].performScrollToIndex(hour)
            click("保存")
            waitFor("存为图片")
            val e = stored().first { it.title == "开学" }
            assertEquals("T27", e.templateId)
            assertEquals(hour, e.targetAt.field(Calendar.HOUR_OF_DAY))
        }
    }
}
