package plan.jiyiho.cn.daymark.ui.screens

import android.app.Activity
import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ActivityScenario
import androidx.test.platform.app.InstrumentationRegistry
import java.io.ByteArrayOutputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import plan.jiyiho.cn.daymark.MainActivity
import plan.jiyiho.cn.daymark.data.EventRepository
import plan.jiyiho.cn.daymark.data.SampleEvents
import plan.jiyiho.cn.daymark.data.resetStore
import plan.jiyiho.cn.daymark.domain.EventMode
import plan.jiyiho.cn.daymark.domain.EventOrdering
import plan.jiyiho.cn.daymark.reminder.ReminderNotifications
import plan.jiyiho.cn.daymark.reminder.ReminderScheduler
import plan.jiyiho.cn.daymark.widget.DaymarkWidgetProvider

// Tall enough that Home's cards all sit above the floating bottom bar.
@Config(qualifiers = "w360dp-h1000dp")
@RunWith(RobolectricTestRunner::class)
class EventsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context: Application = RuntimeEnvironment.getApplication()
    private val repo = EventRepository(context)
    private val samples = SampleEvents.build(context)
    private val voyager = samples.first()

    @After fun tearDown() = resetStore()

    private fun launch(intent: Intent = Intent(context, MainActivity::class.java)) =
        ActivityScenario.launch<MainActivity>(intent).also { waitFor(if (intent.extras == null) voyager.title else "存为图片") }
    private fun count(text: String, part: Boolean = false) = compose.onAllNodesWithText(text, part).fetchSemanticsNodes().size
    private fun waitFor(text: String) = try { compose.waitUntil(10_000) { count(text) > 0 } } catch (e: Throwable) { dump(); throw e }
    private fun dump() = println("DBG " +  + compose.onAllNodes(androidx.compose.ui.test.isRoot()).fetchSemanticsNodes().size + " " + compose.onAllNodes(androidx.compose.ui.test.hasText("", true)).fetchSemanticsNodes().map { it.config.toString().substringAfter("Text : [").substringBefore("]").take(20) })
    private fun waitGone(text: String) = compose.waitUntil(10_000) { count(text) == 0 }
    private fun node(text: String, i: Int = 0): SemanticsNodeInteraction {
        waitFor(text)
        return compose.onAllNodesWithText(text)[i].apply { runCatching { performScrollTo() } }
    }
    private fun click(text: String, i: Int = 0) { node(text, i).performClick(); compose.waitForIdle() }
    private fun field(i: Int) = compose.onAllNodes(hasSetTextAction())[i].apply { performScrollTo() }
    private fun until(check: () -> Boolean) = compose.waitUntil(10_000) { compose.waitForIdle(); check() }
    private fun stored() = runBlocking { repo.list() }
    private fun event(id: String) = stored().first { it.id == id }
    private fun back() = compose.onNodeWithContentDescription("返回").performClick()
    private fun openDetail(title: String = voyager.title) { click(title); waitFor("存为图片"); compose.waitForIdle() }

    private fun nextHour() = java.util.Calendar.getInstance().apply {
        set(java.util.Calendar.MINUTE, 0); add(java.util.Calendar.HOUR_OF_DAY, 1)
    }.timeInMillis

    private fun jpeg() = ByteArrayOutputStream().also {
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
    }.toByteArray()

    /** A JPEG behind a content Uri, as the system photo picker hands one out. */
    private fun picture(name: String): Intent {
        val uri = Uri.parse("content://media/picker/$name")
        val bytes = jpeg()
        shadowOf(context.contentResolver).registerInputStreamSupplier(uri) { bytes.inputStream() }
        return Intent().setData(uri)
    }

    /** The activity the app last started for a result (a picker, the camera). */
    private fun asked(scenario: ActivityScenario<MainActivity>): Intent {
        compose.waitForIdle()
        lateinit var intent: Intent
        scenario.onActivity { intent = shadowOf(it).nextStartedActivityForResult.intent }
        return intent
    }

    private fun answer(scenario: ActivityScenario<MainActivity>, data: Intent?, intent: Intent = asked(scenario)) {
        scenario.onActivity { shadowOf(it).receiveResult(intent, Activity.RESULT_OK, data) }
        compose.waitForIdle()
    }

    @Test fun newEventIsSavedShownOnHomeAndOpensItsDetail() {
        launch().use { scenario ->
            click("记录")
            field(0).performTextInput("搬家")
            click("周期")
            click("每月")
            click("全天")
            val day = SimpleDateFormat("yyyy年M月d日 EEE", Locale.CHINA).format(nextHour())
            click(day, count(day) - 1)
            click("20", count("20") - 1)
            click("前3天")
            click("发布")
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
            assertEquals(20, java.util.Calendar.getInstance().apply { timeInMillis = e.targetAt }.get(java.util.Calendar.DAY_OF_MONTH))
            assertEquals(3, e.remindDays)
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
            click("记录")
            field(0).performTextInput("体检")
            back()
            click("继续编辑")
            // A camera shot becomes the cover.
            click("拍照")
            val shot = asked(scenario)
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.action)
            File(context.cacheDir, "capture/" + shot.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.lastPathSegment).writeBytes(jpeg())
            answer(scenario, null, shot)
            waitFor("作卡片")
            // The staged photo is gone when the save runs: the save fails, the form stays.
            File(context.cacheDir, "incoming").listFiles()!!.forEach { it.delete() }
            click("保存")
            compose.waitUntil(10_000) { count("没保存成功", true) > 0 }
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
            val before = alarms.scheduledAlarms.size
            openDetail(newYear.title)
            compose.onNodeWithContentDescription("编辑").performClick()
            field(0).performTextClearance()
            field(0).performTextInput("元旦")
            click("前7天")
            click("保存")
            waitFor("存为图片")
            waitFor("元旦")
            assertEquals(7, event(newYear.id).remindDays)
            assertEquals(before + 1, alarms.scheduledAlarms.size)
            back()
            waitFor("记录")
            waitFor("元旦")
            assertEquals(0, count(newYear.title))
        }
    }

    @Test fun detailTogglesPinAndFullscreenAndDeletesFromItsMenu() {
        launch().use {
            openDetail()
            compose.onNodeWithContentDescription("置顶").performClick()
            until { event(voyager.id).pinned }
            until { compose.onAllNodes(hasContentDescription("取消置顶")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithContentDescription("取消置顶").performClick()
            until { !event(voyager.id).pinned }
            compose.onNodeWithContentDescription("全屏查看").performClick()
            waitGone("存为图片")
            it.onActivity { a -> a.onBackPressedDispatcher.onBackPressed() }
            waitFor("存为图片")
            compose.onNodeWithContentDescription("更多").performClick()
            click("删除")
            click("删除", 1)
            waitFor("记录")
            until { stored().none { e -> e.id == voyager.id } }
            assertEquals(0, count(voyager.title))
        }
    }

    @Test fun photoSheetSetsAndClearsEachPhotoAndEachSliderWritesItsOwnBlurOnRelease() {
        launch().use { scenario ->
            openDetail()
            click("更换背景")
            click("照片", 0)
            answer(scenario, picture("page.jpg"))
            waitFor("替换")
            assertTrue(runBlocking { repo.media() }.any { m -> m.kind == "backdrop" && m.eventId == voyager.id })
            // No cover yet: the card's 照片 picks one and fills the card with it.
            click("照片", 0)
            answer(scenario, picture("card.jpg"))
            until { count("替换") == 2 && count("模糊") == 2 }
            assertTrue(event(voyager.id).coverAsCard)
            for ((row, page) in listOf(0 to true, 1 to false)) {
                val was = event(voyager.id)
                node("模糊", row).performTouchInput {
                    val y = centerY
                    down(Offset(width + 20.dp.toPx(), y))
                    moveTo(Offset(width + 14.dp.toPx(), y))
                }
                compose.waitForIdle()
                assertEquals(was, event(voyager.id))
                node("模糊", row).performTouchInput { up() }
                until { event(voyager.id) != was }
                val now = event(voyager.id)
                assertNotEquals(if (page) was.pagePhotoBlur else was.cardPhotoBlur, if (page) now.pagePhotoBlur else now.cardPhotoBlur)
                assertEquals(if (page) was.cardPhotoBlur else was.pagePhotoBlur, if (page) now.cardPhotoBlur else now.pagePhotoBlur)
            }
            // 纸色 clears: the page photo goes, the card stops using the cover (which stays).
            click("纸色", 0)
            until { runBlocking { repo.media() }.none { m -> m.kind == "backdrop" } }
            click("纸色", 1)
            until { !event(voyager.id).coverAsCard }
            assertNotNull(event(voyager.id).coverMediaId)
        }
    }

    @Test fun homeSortModeReordersDeletesAndResetsAndTheOrderSurvivesARestart() {
        fun order() = runBlocking { EventOrdering.sorted(repo.list(), System.currentTimeMillis(), repo.isManualOrder()).map { it.title } }
        val initial = launch().use {
            val initial = order()
            node(initial[1]).performTouchInput { longClick() }
            waitFor("完成")
            node(initial[1]).performTouchInput {
                down(center)
                repeat(10) { moveBy(Offset(0f, height / 5f)) }
                up()
            }
            until { order() != initial }
            click("完成")
            initial
        }
        val moved = order()
        assertNotEquals(initial, moved)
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

    // The poster copies the card as drawn, so this one needs real drawing.
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun posterIsSavedToTheGalleryAndShared() {
        // PixelCopy under Robolectric draws the window as the hardware renderer would.
        System.setProperty("robolectric.pixelCopyRenderMode", "hardware")
        val resolver = shadowOf(context.contentResolver)
        val png = ByteArrayOutputStream()
        resolver.registerOutputStream(Uri.parse("content://media/external_primary/images/media/1"), png)
        launch().use {
            openDetail()
            click("存为图片")
            click("保存到相册")
            until { ShadowToast.getTextOfLatestToast() != null }
            assertEquals("已保存到相册", ShadowToast.getTextOfLatestToast())
            val row = resolver.insertStatements.single().contentValues
            assertEquals("Pictures/Daymark", row.getAsString(MediaStore.Images.Media.RELATIVE_PATH))
            assertEquals(0, resolver.updateStatements.single().contentValues.getAsInteger(MediaStore.Images.Media.IS_PENDING))
            val saved = android.graphics.BitmapFactory.decodeByteArray(png.toByteArray(), 0, png.size())
            assertTrue(saved.width > 100 && saved.height > 100)
            click("分享")
            until { shadowOf(context).peekNextStartedActivity() != null }
            val send = shadowOf(context).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(Intent.ACTION_SEND, send.action)
            val shared = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
            assertEquals("plan.jiyiho.cn.daymark.fileprovider", shared.authority)
            assertTrue(File(context.cacheDir, "share/" + shared.lastPathSegment).length() > 0)
        }
    }

    @Test fun templatesTabAppliesAnOfficialTemplateToANewEvent() {
        launch().use {
            click("模板")
            click("鎏金")
            click("用这套记录")
            field(0).performTextInput("开学")
            click("保存")
            waitFor("存为图片")
            assertEquals("T27", stored().first { it.title == "开学" }.templateId)
        }
    }

    @Test fun reminderAndWidgetTapsOpenTheirEventAlsoIntoTheRunningApp() {
        val open = { id: String? ->
            Intent(context, MainActivity::class.java).apply {
                putExtra(DaymarkWidgetProvider.EXTRA_FROM_WIDGET, true)
                id?.let { putExtra(ReminderScheduler.EXTRA_EVENT_ID, it) }
            }
        }
        // The reminder notification's own tap intent.
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ReminderNotifications.show(context, voyager)
        val notified = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.single()
        // Its task flags are left to the test host.
        launch(Intent(shadowOf(notified.contentIntent).savedIntent).setFlags(0)).use { scenario ->
            waitFor(voyager.title)
            val other = samples[1]
            scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, open(other.id)) }
            waitFor(other.title)
            waitGone(voyager.title)
            back()
            waitFor(voyager.title)
            click(other.title)
            waitFor("存为图片")
            scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, open(null)) }
            waitFor("记录")
        }
    }
}
