/*
 * Keeps local events and the server in step with one request per round. syncNow throttles calls
 * and runs at most one loop of passes at a time, using the shared lastPassAt, running and queued
 * fields. Each pass reads the since watermark and up to BATCH outbox rows, and gateCover and
 * cloudPhoto rewrite cover data on upsert rows. The pass then posts the rows and hands the
 * returned events to pull, which uses fromWire and importCover. Only after a successful pull are
 * acked outbox rows dropped and the watermark advanced; any earlier failure leaves both unchanged,
 * so the same rows are sent again later.
 */
package plan.jiyiho.cn.daymark.data

import android.content.Context
import android.os.SystemClock
import android.util.Log
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import plan.jiyiho.cn.daymark.data.account.AccountApi
import plan.jiyiho.cn.daymark.domain.DaymarkEvent
import plan.jiyiho.cn.daymark.domain.DeviceIdentity
import plan.jiyiho.cn.daymark.domain.EventMode
import plan.jiyiho.cn.daymark.domain.MediaItem
import plan.jiyiho.cn.daymark.domain.PHOTO_BLUR_DEFAULT
import plan.jiyiho.cn.daymark.domain.Palette
import plan.jiyiho.cn.daymark.domain.TemplateConfig

/**
 * 事件云同步：把本地 outbox 连同 since 水位一次发到 eventSync；
 * 服务端回 acked(已落库的事件 id)+events(拉回的事件)+serverTime；本地并入拉回事件、清理已确认的 outbox 并推进水位。
 */
object EventSync {
    /**
     * The meta value is serverTime saved as a string; if it is missing or cannot be parsed, pass
     * sends since = 0.
     */
    private const val WATERMARK_KEY = "event_sync_since_ms"
    /**
     * At most this many outbox rows go out per pass; the rest wait for a later pass.
     */
    private const val BATCH = 50

    // 两次同步之间的最小间隔（毫秒）。
    private const val MIN_PASS_MS = 8_000L

    /**
     * Matches only the 8-4-4-4-12 hex UUID shape; both acked ids and incoming event ids must match
     * it.
     */
    internal val EVENT_ID =
        Regex("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}\$")

    /**
     * Holds the elapsedRealtime reading taken when a round starts; syncNow compares against it for
     * throttling.
     */
    private var lastPassAt = 0L
    @Volatile private var running = false
    /**
     * Set by calls that arrive while a loop is running, and cleared at the start of each round, so
     * any number of such calls collapse into one extra round.
     */
    private var queued = false

    /**
     * 同步入口：token 为空直接返回；非 force 且距上次不足 MIN_PASS_MS 则跳过；
     * 已在运行时只记 queued，由当前协程收尾时再补一轮。
     * 拉到改动（>0）时经 onPulled 通知上层。
     */
    fun syncNow(
        scope: CoroutineScope,
        context: Context,
        api: AccountApi,
        token: String,
        member: Boolean,
        force: Boolean = false,
        onPulled: (Int) -> Unit = {},
    ) {
        if (token.isBlank()) return
        // Example: the last round started at 100000 and now is 105000, so the gap of 5000 is below
        // 8000 and the call returns. Because lastPassAt is set when a round starts, a non-force
        // call made while a round is running usually ends here and never sets queued.
        if (!force && SystemClock.elapsedRealtime() - lastPassAt < MIN_PASS_MS) return
        if (running) { queued = true; return }
        running = true
        scope.launch {
            try {
                do {
                    queued = false
                    lastPassAt = SystemClock.elapsedRealtime()
                    // An exception from pass is logged and counts as 0, so onPulled only fires for
                    // a positive count of applied events.
                    runCatching { pass(context.applicationContext, api, token, member) }
                        .onFailure { Log.d(TAG, "event sync pass skipped: ${it.message}") }
                        .getOrDefault(0)
                        .let { pulled -> if (pulled > 0) onPulled(pulled) }
                } while (queued) // 运行期间新到的请求在此补一轮
            } finally {
                // Runs even if the coroutine is cancelled, so later calls can launch again.
                running = false
            }
        }
    }

    /** 单轮：读水位+outbox → gateCover → eventSync → pull → ack/清理/水位。 */
    internal suspend fun pass(
        context: Context,
        api: AccountApi,
        token: String,
        member: Boolean,
    ): Int = withContext(Dispatchers.IO) {
        val since = DaymarkStore.read(context) { db ->
            EventDao(db).getMeta(WATERMARK_KEY)?.toLongOrNull() ?: 0L
        }
        val pending = DaymarkStore.read(context) { db -> EventDao(db).pendingChanges(BATCH) }
        val changes = JSONArray()
        val sentIds = mutableListOf<PendingChange>()
        for (row in pending) {
            // A row whose payload is not valid JSON is neither sent nor added to sentIds, so it is
            // never bumped or dropped here.
            val event = runCatching { JSONObject(row.payloadJson) }.getOrNull() ?: continue
            event.put("op", row.op)
            // Only upsert rows have their cover rewritten; other ops are sent as their stored
            // payload plus op.
            if (row.op == "upsert") gateCover(context, api, token, member, row, event)
            changes.put(event)
            sentIds.add(row)
        }

        // The request is sent even when changes is empty, and then it serves only to pull.
        val pushResult = runCatching {
            api.eventSync(token, JSONObject().put("changes", changes).put("since", since))
        }
        // Failure covers both network errors and exceptions thrown by eventSync.
        if (pushResult.isFailure) {
            // 请求失败：不推进水位、不清 outbox，只 bump 已发送的条目
            DaymarkStore.write(context) { db ->
                EventDao(db).bumpPending(sentIds.map { it.outboxId })
            }
            return@withContext 0
        }
        val resp = pushResult.getOrThrow()
        // 拉回失败则本轮中止：水位与 outbox 都不推进。
        val pulled = runCatching { pull(context, resp.optJSONArray("events")) }
            .onFailure { Log.d(TAG, "event pull aborted: ${it.message}") }
            .getOrDefault(-1)
        // -1 marks a pull that threw. Returning here skips ack handling, so the outbox keeps the
        // sent rows and the server will ack them again.
        if (pulled < 0) return@withContext 0

        // stringList already drops blank entries; ids that are not UUID-shaped are ignored as
        // well.
        val acked = resp.optJSONArray("acked").stringList().filter { EVENT_ID.matches(it) }
        // The match is by eventId, so every sent row for an acked event is settled, even if that
        // event has several rows in the batch.
        val settled = sentIds.filter { it.eventId in acked } // 仅服务端确认的条目清 outbox
        val settledIds = settled.map { it.outboxId }
        DaymarkStore.write(context) { db ->
            val dao = EventDao(db)
            dao.dropPending(settledIds)          // 未确认的条目保留重试
            // Marks every acked id as synced, including ids that match no row sent in this pass.
            dao.markSynced(acked)
            val serverTime = resp.optLong("serverTime")
            // optLong yields 0 when serverTime is missing, so the watermark only moves forward.
            // Example: with since 5000, a serverTime of 0 or 4000 leaves it as it is.
            if (serverTime > since) dao.setMeta(WATERMARK_KEY, serverTime.toString())
        }
        if (pulled > 0) DaymarkStore.notifyWidgets(context)
        pulled
    }

    /**
     * 封面门控：上行前先摘掉 coverMediaId；仅会员才带封面——取到云端副本后
     * 以其 name 作 coverMediaId，并挂上 photo 对象。
     */
    internal suspend fun gateCover(
        context: Context,
        api: AccountApi,
        token: String,
        member: Boolean,
        row: PendingChange,
        event: JSONObject,
    ) {
        // The local media id is removed in every case, so it is never sent as is; it is replaced
        // only by the cloud name.
        val coverId = event.optString("coverMediaId").takeIf { it.isNotBlank() }
        event.remove("coverMediaId")
        coverId ?: return // 无封面：上行不带 photo 字段
        if (!member) {
            Log.d(TAG, "photo omitted for ${row.eventId}: 非会员不上传封面")
            return
        }
        // The photo object carries only name and url.
        val photo = cloudPhoto(context, api, token, coverId) ?: return // 无云端副本则不带封面
        event.put("coverMediaId", photo.optString("name"))
        event.put("photo", photo)
    }

    /**
     * 取封面的云端副本：先查 meta 中记下的结果；没有则上传本地媒体文件，成功后记入 meta。
     */
    private suspend fun cloudPhoto(
        context: Context,
        api: AccountApi,
        token: String,
        mediaId: String,
    ): JSONObject? {
        val metaKey = PHOTO_KEY_PREFIX + mediaId
        DaymarkStore.read(context) { db -> EventDao(db).getMeta(metaKey) }?.let {
            // A cached entry is used only if it parses and has a non-blank name; otherwise the
            // image is uploaded again.
            runCatching { JSONObject(it) }.getOrNull()?.takeIf { p -> p.optString("name").isNotBlank() }?.let { return it }
        }
        // Returns null if the media row or its file is missing, so the event goes up without a
        // cover.
        val item = DaymarkStore.read(context) { db -> MediaDao(db).get(mediaId) } ?: return null
        val file = MediaFiles.absolute(context, item.relativePath)?.takeIf { it.isFile } ?: return null
        val img = runCatching { api.uploadImage(token, file) }.getOrNull() ?: return null
        // A blank name is not stored, so the next sync tries the upload again.
        if (img.name.isBlank()) return null
        val photo = JSONObject().put("name", img.name).put("url", img.url)
        // Recording the result means later passes reuse it instead of uploading again.
        DaymarkStore.write(context) { db ->
            EventDao(db).setMeta(metaKey, photo.toString())
        }
        return photo
    }

    /** 并入拉回的事件：跳过示例事件与本地已有（事件行或媒体）的事件；
     *  有封面则先下载导入，再随事件一起写入。 */
    internal suspend fun pull(context: Context, arr: JSONArray?): Int {
        if (arr == null) return 0
        var applied = 0
        for (i in 0 until arr.length()) {
            val obj = arr.optJSONObject(i) ?: continue
            val event = fromWire(obj) ?: continue
            // A non-null seedKey means the event matches a sample event, so it is not imported.
            if (SampleEvents.seedKey(event.title, event.templateId, event.mode.wire) != null) continue
            // An event counts as known if it already has an event row or any media rows, and a
            // known event is never overwritten.
            val known = DaymarkStore.read(context) { db ->
                EventDao(db).exists(event.id) || MediaDao(db).forEvent(event.id).isNotEmpty()
            }
            if (known) continue
            // The cover is downloaded and imported outside the write block, before the event row
            // exists.
            val cover = importCover(context, event.id, obj.optJSONObject("photo"))
            val ok = runCatching {
                DaymarkStore.write(context) { db ->
                    val dao = EventDao(db)
                    val enriched = if (cover != null) event.copy(coverMediaId = cover.first.id) else event
                    if (dao.insertFromCloud(enriched)) {
                        // The media row is written in the same write block as the event, and only
                        // when insertFromCloud reports an insert.
                        if (cover != null) MediaDao(db).insert(cover.first, cover.second) // 仅事件行实际写入才伴生媒体
                        true
                    } else false
                }
            }.getOrDefault(false)
            // If insertFromCloud returns false or the write throws, the event is not counted and
            // its imported cover file is removed.
            if (ok) applied++
            else if (cover != null) MediaFiles.delete(context, cover.first.relativePath) // 写入失败：删掉已导入的封面文件
        }
        return applied
    }

    /** 下载（或取本地缓存的）封面并导入为该事件的媒体，返回媒体与 sha256；失败返回 null。 */
    private suspend fun importCover(context: Context, eventId: String, photo: JSONObject?): Pair<MediaItem, String>? {
        // A missing or blank url gives no cover.
        val url = photo?.optString("url").orEmpty().ifBlank { return null }
        val cacheKey = ImageDiskCache.keyFromUrl(url)
        val cached = cacheKey?.let { ImageDiskCache.cachedFile(context, it) }
        val tmp = cached ?: downloadToTemp(context, url) ?: return null
        val imported = runCatching { MediaFiles.importFromFile(context, tmp) }.getOrNull()
        // Only a freshly downloaded temp file is deleted; a file from the disk cache is kept.
        if (cached == null) tmp.delete()
        if (imported == null) return null
        val item = runCatching { MediaFiles.commit(context, eventId, imported) }.getOrNull()
        // The intermediate file is deleted whether or not commit succeeded.
        imported.file.delete() // 导入用的中间文件
        return if (item != null) item to imported.sha256 else null
    }

    private fun downloadToTemp(context: Context, url: String): File? {
        return runCatching {
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 10_000
                readTimeout = 20_000
                setRequestProperty("User-Agent", DeviceIdentity.userAgent)
            }
            val bytes = try {
                // This return leaves downloadToTemp itself, because runCatching is inline; the
                // finally block still disconnects.
                if (conn.responseCode !in 200..299) return null
                conn.inputStream.use { it.readBytes() }
            } finally {
                conn.disconnect()
            }
            // Example: 9,000,000 bytes is more than 8,388,608, so the download is rejected. An
            // empty body is rejected too.
            if (bytes.isEmpty() || bytes.size.toLong() > MAX_PHOTO_BYTES) return null
            File.createTempFile("event-photo-", ".jpg", context.cacheDir).apply { writeBytes(bytes) }
        }.getOrNull()
    }

    private fun fromWire(o: JSONObject): DaymarkEvent? {
        val id = o.optString("id")
        // An invalid id makes the whole object be skipped by pull.
        if (!EVENT_ID.matches(id)) return null // 非法 id 不入本地
        val now = System.currentTimeMillis()
        val templateId = o.optString("templateId")
        // Missing fields fall back to defaults: blur values are clamped to 0..100, remindDays
        // defaults to -1, a non-positive createdAt or updatedAt becomes now, and a non-positive
        // deletedAt becomes null.
        return DaymarkEvent(
            id = id,
            title = o.optString("title"),
            mode = EventMode.fromWire(o.optString("mode")),
            targetAt = o.optLong("targetAt"),
            timezone = o.optString("timezone").ifBlank { "Asia/Shanghai" },
            allDay = o.optBoolean("allDay"),
            recurrence = o.optJSONObject("recurrence")?.let { EventMapper.decodeRecurrence(it.toString()) },
            templateId = templateId,
            templateConfig = o.optJSONObject("templateConfig")?.let { EventMapper.decodeConfig(it.toString()) }
                ?: TemplateConfig(templateId, Palette("#FAF8F2", "#171512", "#8F887B", "#B8452F", "#DED7C9")),
            // coverMediaId 由 pull 的封面导入回填
            coverMediaId = null,
            coverAsCard = o.optBoolean("coverAsCard"),
            pagePhotoBlur = o.optInt("pagePhotoBlur", PHOTO_BLUR_DEFAULT).coerceIn(0, 100),
            cardPhotoBlur = o.optInt("cardPhotoBlur", PHOTO_BLUR_DEFAULT).coerceIn(0, 100),
            notes = o.optString("notes"),
            remindDays = o.optInt("remindDays", -1),
            pinned = o.optBoolean("pinned"),
            sortOrder = o.optDouble("sortOrder", 0.0),
            createdAt = o.optLong("createdAt").takeIf { it > 0L } ?: now,
            updatedAt = o.optLong("updatedAt").takeIf { it > 0L } ?: now,
            deletedAt = o.optLong("deletedAt").takeIf { it > 0L },
            syncState = "synced",
        )
    }

    internal fun JSONArray?.stringList(): List<String> {
        if (this == null) return emptyList()
        // Non-string elements are turned into strings by optString; blank results are dropped.
        return (0 until length()).mapNotNull { optString(it).takeIf { v -> v.isNotBlank() } }
    }

    /**
     * This is 8 MiB, that is 8,388,608 bytes.
     */
    private const val MAX_PHOTO_BYTES = 8L * 1024 * 1024
    // meta 键前缀：记下封面媒体对应的云端副本（name/url）。
    private const val PHOTO_KEY_PREFIX = "event_photo_"
    private const val TAG = "Daymark"
}
