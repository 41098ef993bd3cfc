package plan.jiyiho.cn.daymark.data

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import plan.jiyiho.cn.daymark.data.account.AccountApi
import plan.jiyiho.cn.daymark.domain.DaymarkEvent
import plan.jiyiho.cn.daymark.domain.MediaItem
import plan.jiyiho.cn.daymark.reminder.ReminderScheduler
import plan.jiyiho.cn.daymark.widget.DaymarkWidgetProvider
import plan.jiyiho.cn.daymark.widget.WidgetShape
import plan.jiyiho.cn.daymark.widget.WidgetSlot

/**
 * Repository over the on-device store for events, their media and widget configuration, plus
 * the widget and reminder side effects of a save. A new cover photo is committed to disk first
 * and recorded in the same database write as the event.
 */
class EventRepository(context: Context) {

    private val appContext = context.applicationContext

    suspend fun list(): List<DaymarkEvent> = withContext(Dispatchers.IO) {
        DaymarkStore.read(appContext) { EventDao(it).list() }
    }

    suspend fun isManualOrder(): Boolean = withContext(Dispatchers.IO) {
        DaymarkStore.read(appContext) { EventDao(it).isManualOrder }
    }

    suspend fun reorder(ids: List<String>) {
        // Widgets are notified after the write returns, so they read the new order.
        withContext(Dispatchers.IO) { DaymarkStore.write(appContext) { EventDao(it).applyManualOrder(ids) } }
        DaymarkStore.notifyWidgets(appContext)
    }

    suspend fun resetOrder() {
        withContext(Dispatchers.IO) { DaymarkStore.write(appContext) { EventDao(it).clearManualOrder() } }
        DaymarkStore.notifyWidgets(appContext)
    }

    suspend fun seedSamplesIfNeeded() {
        val seeded = withContext(Dispatchers.IO) {
            DaymarkStore.write(appContext) {
                val dao = EventDao(it)
                if (dao.getMeta("samples_seeded") != null) return@write false
                // Samples are only planted into an empty database. The meta flag is set either
                // way, so a user who deleted every sample does not get them back.
                val firstRun = dao.countAll() == 0L
                // countAll includes whatever countAll counts at this point. Samples go in only
                // when it is exactly zero.
                if (firstRun) {
                    SampleEvents.build(appContext).forEach { sample -> dao.upsert(sample, false) }
                }
                dao.setMeta("samples_seeded", "1")
                firstRun
            }
        }
        // Widgets are refreshed only when samples were actually planted.
        if (seeded) DaymarkStore.notifyWidgets(appContext)
    }

    /**
     * Adds the centenary sample to an existing collection, exactly once.
     *
     * Skipped when an event with the sample's id or either centenary title is already present.
     * Gated by its own meta key, so a deleted sample stays deleted.
     */
    suspend fun seedCentenaryIfNeeded() {
        val added = withContext(Dispatchers.IO) {
                DaymarkStore.write(appContext) {
                    val dao = EventDao(it)
                    if (dao.getMeta("centenary_sample_seeded_v1") != null) return@write false
                    val sample = SampleEvents.centenary(appContext)
                    // Match by id and by either title, so an existing copy counts as a duplicate.
                    val duplicate = dao.list().any {
                        it.id == sample.id || it.title == "中华人民共和国建军 100 年" || it.title == "建军一百年"
                    }
                    if (!duplicate) dao.upsert(sample, false)
                    dao.setMeta("centenary_sample_seeded_v1", "1")
                    !duplicate
                }
        }
        if (added) DaymarkStore.notifyWidgets(appContext)
    }

    /**
     * Renames events still carrying the legacy centenary title ("建军一百年") on template S52 to
     * the current title, once. An event the user renamed is left untouched.
     */
    suspend fun renameLegacyCentenaryIfNeeded() {
        val renamed = withContext(Dispatchers.IO) {
                DaymarkStore.write(appContext) {
                    val dao = EventDao(it)
                    if (dao.getMeta(CENTENARY_RENAME_KEY) != null) return@write false
                    var touched = 0
                    dao.list().forEach { existing ->
                        if (existing.title == "建军一百年" && existing.templateId == "S52") {
                            dao.upsert(existing.copy(title = "中华人民共和国建军 100 年"))
                            touched++
                        }
                    }
                    // The flag is set even when nothing matched, so the scan runs at most once.
                    dao.setMeta(CENTENARY_RENAME_KEY, "1")
                    touched > 0
                }
        }
        if (renamed) DaymarkStore.notifyWidgets(appContext)
    }

    /**
     * Removes duplicate copies of sample events, once. Events without a seed key are ignored.
     * For every seed key carrying more than one copy, the newest survives and the rest are
     * soft-deleted.
     */
    suspend fun dedupeSeedCopies() {
        val removed = withContext(Dispatchers.IO) {
                DaymarkStore.write(appContext) {
                    val dao = EventDao(it)
                    if (dao.getMeta(SEED_DEDUPE_KEY) != null) return@write false
                    val groups = dao.list()
                        .mapNotNull { event ->
                            SampleEvents.seedKey(event.title, event.templateId, event.mode.wire)?.let { key -> key to event }
                        }
                        .groupBy({ it.first }, { it.second })
                    var pruned = 0
                    groups.values.filter { it.size > 1 }.forEach { copies ->
                        val keeper = copies.maxByOrNull { it.createdAt } ?: return@forEach
                        copies.filter { it.id != keeper.id }
                            .forEach { dao.softDelete(it.id); pruned++ }
                    }
                    dao.setMeta(SEED_DEDUPE_KEY, "1")
                    pruned > 0
                }
        }
        if (removed) DaymarkStore.notifyWidgets(appContext)
    }

    suspend fun find(id: String): DaymarkEvent? = withContext(Dispatchers.IO) {
        DaymarkStore.read(appContext) { EventDao(it).get(id) }
    }

    suspend fun save(event: DaymarkEvent): DaymarkEvent = save(event, incoming = null, dropCover = false)

    /**
     * Persists an event. Three modes for its cover, chosen by the shape of the call:
     *  - [incoming] set: a new photo; old cover replaced;
     *  - [incoming] null, [dropCover] false: cover kept as it is;
     *  - [incoming] null, [dropCover] true: user cleared the cover; old cover removed.
     */
    suspend fun save(event: DaymarkEvent, incoming: MediaFiles.IncomingImage?, dropCover: Boolean): DaymarkEvent {
        // The photo is committed to disk before the database write, so the row inserted below can
        // point at a file that already exists. If that write throws, the catch removes this file
        // again.
        val newCover = incoming?.let { withContext(Dispatchers.IO) { MediaFiles.commit(appContext, event.id, it) } }
        // A new photo wins. Without one, dropCover clears the cover, and otherwise the event's
        // current cover id is kept.
        val resolved = event.copy(
            coverMediaId = newCover?.id ?: if (dropCover) null else event.coverMediaId,
        )
        var staleFile: String? = null
        val saved = try {
            withContext(Dispatchers.IO) {
                DaymarkStore.write(appContext) {
                    val events = EventDao(it)
                    // The stale cover is read from the event as passed in, not from resolved. So
                    // the cover being replaced is the one the caller last saw. A blank id counts
                    // as no cover.
                    val staleId = event.coverMediaId?.takeIf { previous -> previous.isNotBlank() }
                    val staleRow = staleId?.let { id -> MediaDao(it).get(id) }
                    // A brand-new event with sortOrder 0.0 in manual order is placed after the
                    // current last one. For example, a max of 4.0 gives 5.0. Existing events and
                    // events that already have an order keep theirs.
                    val target = if (events.isManualOrder && events.get(resolved.id) == null && resolved.sortOrder == 0.0) resolved.copy(sortOrder = events.maxSortOrder() + 1.0) else resolved
                    events.upsert(target)
                    newCover?.let { cover -> MediaDao(it).insert(cover, incoming?.sha256) }
                    // Drop the previous cover row when it was replaced or cleared; its file is
                    // deleted once the write has gone through.
                    if ((newCover != null || dropCover) && staleRow != null && staleRow.id != newCover?.id) {
                        staleFile = MediaDao(it).delete(staleRow.id)
                    }
                    target
                }
            }
        } catch (error: Throwable) {
            // The row never landed, so the committed file has no owner.
            newCover?.let { withContext(Dispatchers.IO) { MediaFiles.delete(appContext, it.relativePath) } }
            throw error
        }
        // Old files are removed only after the write has committed. A failed write therefore never
        // leaves a row pointing at a deleted file.
        staleFile?.let { path -> withContext(Dispatchers.IO) { MediaFiles.delete(appContext, path) } }
        // saveIncoming runs only after the row commits and stale files are gone. An exception in
        // the write skips it.
        incoming?.let { withContext(Dispatchers.IO) { MediaFiles.saveIncoming(it) } }
        ReminderScheduler.sync(appContext, saved)
        DaymarkStore.notifyWidgets(appContext)
        return saved
    }

    suspend fun media(): List<MediaItem> = withContext(Dispatchers.IO) {
        DaymarkStore.read(appContext) { MediaDao(it).list() }
    }

    /**
     * Replaces the event's page backdrop, or removes it when [incoming] is null. Kept separate
     * from [save]: a backdrop edit does not touch the cover.
     */
    suspend fun setBackdrop(eventId: String, incoming: MediaFiles.IncomingImage?) {
        // The new backdrop is committed before the write, like a cover in save. The catch below
        // removes it if the write fails.
        val fresh = incoming?.let { withContext(Dispatchers.IO) { MediaFiles.commit(appContext, eventId, it) } }
        val staleFile: String? = try {
            withContext(Dispatchers.IO) {
                DaymarkStore.write(appContext) {
                    val media = MediaDao(it)
                    val stale = media.backdropFor(eventId)
                    // Any existing backdrop is the one being replaced, so delete it by its own id.
                    val staleFile = stale?.let { media.delete(it.id) }
                    fresh?.let { photo -> media.insert(photo, incoming?.sha256, "backdrop") }
                    staleFile
                }
            }
        } catch (error: Throwable) {
            // The row never landed, so the committed file has no owner.
            fresh?.let { withContext(Dispatchers.IO) { MediaFiles.delete(appContext, it.relativePath) } }
            throw error
        }
        // The replaced backdrop's file is removed only after the write commits. If the event had
        // no backdrop, nothing is deleted.
        staleFile?.let { path -> withContext(Dispatchers.IO) { MediaFiles.delete(appContext, path) } }
        // Only after the row commits.
        incoming?.let { withContext(Dispatchers.IO) { MediaFiles.saveIncomingBackdrop(it) } }
    }

    suspend fun delete(id: String): Long {
        val files = withContext(Dispatchers.IO) {
            DaymarkStore.write(appContext) {
                // Media rows go in the same write; their files are deleted afterwards.
                val media = MediaDao(it)
                // The event's media is collected inside the same write as the soft delete. The
                // paths returned are exactly the rows removed here.
                val owned = media.forEvent(id)
                owned.forEach { image -> media.delete(image.id) }
                EventDao(it).softDelete(id) to owned.map { image -> image.relativePath }
            }
        }
        val (count, paths) = files
        // Files are deleted one at a time after the write. If one deletion throws, the remaining
        // files, the reminder cancel and the widget refresh are skipped.
        paths.forEach { path -> withContext(Dispatchers.IO) { MediaFiles.delete(appContext, path) } }
        ReminderScheduler.cancel(appContext, id)
        DaymarkStore.notifyWidgets(appContext)
        return count
    }

    suspend fun setCardPhoto(eventId: String, incoming: MediaFiles.IncomingImage?, on: Boolean) {
        // An unknown id is ignored silently, and nothing is saved.
        val event = find(eventId) ?: return
        val now = System.currentTimeMillis()
        if (incoming != null) {
            // A new photo always turns the card photo on, whatever on says.
            save(event.copy(coverAsCard = true, updatedAt = now), incoming, dropCover = false)
        } else {
            // coverAsCard stays true only when asked for and the event actually has a cover.
            // Turning it on without a cover stores false.
            save(event.copy(coverAsCard = on && event.coverMediaId != null, updatedAt = now))
        }
    }

    /**
     * Sets the page photo blur (when [page] is true) or the card photo blur, clamped to 0..100.
     */
    suspend fun setPhotoBlur(eventId: String, page: Boolean, value: Int) {
        val event = find(eventId) ?: return
        // Out-of-range input is clamped rather than rejected. For example, 150 becomes 100 and -5
        // becomes 0.
        val clamped = value.coerceIn(0, 100)
        save(event.copy(
            pagePhotoBlur = if (page) clamped else event.pagePhotoBlur,
            cardPhotoBlur = if (page) event.cardPhotoBlur else clamped,
            updatedAt = System.currentTimeMillis(),
        ))
    }

    suspend fun meta(key: String): String? =
        withContext(Dispatchers.IO) { DaymarkStore.read(appContext) { EventDao(it).getMeta(key) } }

    suspend fun setMeta(key: String, value: String) =
        withContext(Dispatchers.IO) { DaymarkStore.write(appContext) { EventDao(it).setMeta(key, value) } }

    suspend fun notifyWidgets() = withContext(Dispatchers.IO) { DaymarkStore.notifyWidgets(appContext) }

    /** Delegates to the process-wide [EventSync]; the repository keeps no job of its own. */
    fun syncEvents(
        scope: CoroutineScope,
        api: AccountApi,
        token: String?,
        member: Boolean,
        force: Boolean = false,
        onPulled: (Int) -> Unit = {},
    ) {
        // With no token the call does nothing, and onPulled is never invoked.
        if (token == null) return
        EventSync.syncNow(scope, appContext, api, token, member, force, onPulled)
    }

    // ---- Widget config ----------------------------------------------------

    suspend fun widgetEventId(widgetId: Int): String? =
        withContext(Dispatchers.IO) { DaymarkStore.read(appContext) { WidgetConfigDao(it).eventId(widgetId) } }

    suspend fun configureWidget(widgetId: Int, event: DaymarkEvent?) {
        withContext(Dispatchers.IO) {
            DaymarkStore.write(appContext) {
                WidgetConfigDao(it).put(
                    widgetId,
                    event?.id,
                    event?.templateId.orEmpty(),
                    event?.let { target -> EventMapper.encodeConfig(target.templateConfig).toString() } ?: "{}",
                )
            }
        }
        DaymarkStore.notifyWidgets(appContext)
    }

    suspend fun widgetSlots(): List<WidgetSlot> = withContext(Dispatchers.IO) {
        val manager = AppWidgetManager.getInstance(appContext)
        // If the config table cannot be read, every slot is still listed, just with a null config.
        val configs = runCatching { DaymarkStore.read(appContext) { WidgetConfigDao(it).all() } }.getOrDefault(emptyMap())
        DaymarkWidgetProvider.entries
            .flatMap { provider ->
                manager.getAppWidgetIds(ComponentName(appContext, provider))
                    .map { id -> WidgetSlot(id, WidgetShape.resolve(manager, id), configs[id]) }
            }
            .sortedWith(WidgetSlotIdComparator)
    }

    private companion object {
        const val CENTENARY_RENAME_KEY = "centenary_title_renamed_v1"
        const val SEED_DEDUPE_KEY = "samples_deduped_v1"
    }
}
