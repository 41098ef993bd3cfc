package plan.jiyiho.cn.daymark.data

import android.content.Context
import java.io.File
import plan.jiyiho.cn.daymark.domain.DaymarkEvent
import plan.jiyiho.cn.daymark.domain.EventMode
import plan.jiyiho.cn.daymark.domain.Palette
import plan.jiyiho.cn.daymark.domain.TemplateConfig

internal const val DAY = 86_400_000L

internal fun testEvent(id: String, daysAhead: Int = 10, remindDays: Int = -1, now: Long = System.currentTimeMillis()) =
    DaymarkEvent(
        id = id, title = "event $id", mode = EventMode.DATE, targetAt = now + daysAhead * DAY,
        timezone = "Asia/Shanghai", templateId = "T01",
        templateConfig = TemplateConfig("T01", Palette("#FAF8F2", "#171512", "#8F887B", "#B8452F", "#DED7C9")),
        remindDays = remindDays,
    )

/** DaymarkStore is process-wide; every Robolectric test has a fresh app and data dir, so drop the old helper. */
internal fun resetStore() {
    val field = DaymarkStore::class.java.getDeclaredField("database").apply { isAccessible = true }
    (field.get(DaymarkStore) as DaymarkDatabase?)?.close()
    field.set(DaymarkStore, null)
    // `by viewModels()` takes AndroidViewModelFactory's process-wide instance, which keeps the
    // Application it first met: drop it so the next test's activity gets a view model of its own app.
    androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
        .apply { isAccessible = true }.set(null, null)
}

/** A staged picture in cacheDir/incoming, as the pickers leave it. */
internal fun stagedImage(context: Context, bytes: ByteArray): MediaFiles.IncomingImage {
    val file = File(context.cacheDir, "incoming/pick-${bytes.size}.jpg").apply { parentFile!!.mkdirs(); writeBytes(bytes) }
    return MediaFiles.wrap(file, 4, 3)!!
}
