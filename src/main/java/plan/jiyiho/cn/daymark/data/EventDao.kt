/*
 * Keeps events, an app_meta key-value table and a sync_outbox queue in step over one
 * SQLiteDatabase. Local writes (upsert with writeOutbox, softDelete) go through recordOutbox,
 * which replaces any earlier outbox row for that event, so the newest change wins. The sync side
 * reads queued rows oldest first with pendingChanges, then calls dropPending or bumpPending on
 * their ids. markSynced marks events synced only once no outbox row names them. insertFromCloud
 * writes through upsert but skips the outbox.
 */
package plan.jiyiho.cn.daymark.data

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import org.json.JSONObject
import plan.jiyiho.cn.daymark.domain.DaymarkEvent
import plan.jiyiho.cn.daymark.domain.EventOrdering

/**
 * Local event CRUD.  Upserts and soft deletes also queue a row in `sync_outbox`
 * for the sync layer.
 */
class EventDao(private val db: SQLiteDatabase) {

    /**
     * A null mode or "all" lists every event that is not soft-deleted; any other value filters on
     * the mode column.
     */
    fun list(mode: String? = null): List<DaymarkEvent> {
        val where = StringBuilder("deleted_at IS NULL")
        val args = mutableListOf<String>()
        if (mode != null && mode != "all") {
            where.append(" AND mode = ?")
            args.add(mode)
        }
        val out = mutableListOf<DaymarkEvent>()
        db.query(
            "events", null, where.toString(),
            if (args.isEmpty()) null else args.toTypedArray(),
            null, null, "pinned DESC, sort_order ASC, target_at ASC",
        ).use { c -> while (c.moveToNext()) out.add(EventMapper.fromCursor(c)) }
        // The SQL ORDER BY only sets the input order; the order returned comes from
        // EventOrdering.sorted, given the current time and the manual-order flag.
        return EventOrdering.sorted(out, System.currentTimeMillis(), isManualOrder)
    }

    /** Whether the events have been arranged by hand. */
    val isManualOrder: Boolean get() = getMeta("event_order_manual") == "1"

    /**
     * Each id gets its list position as sort_order, so ["b","a"] sets b to 0.0 and a to 1.0; ids
     * left out keep their old value, and no outbox row is queued.
     */
    fun applyManualOrder(ids: List<String>) {
        ids.forEachIndexed { index, id ->
            db.execSQL("UPDATE events SET sort_order = ? WHERE id = ?", arrayOf(index.toDouble(), id))
        }
        setMeta("event_order_manual", "1")
    }

    fun clearManualOrder() {
        // Only the flag changes; sort_order values written by applyManualOrder stay in the rows.
        setMeta("event_order_manual", "0")
    }

    /**
     * IFNULL turns "no live rows" into -1.0 instead of SQL NULL.
     */
    fun maxSortOrder(): Double =
        db.rawQuery("SELECT IFNULL(MAX(sort_order), -1.0) FROM events WHERE deleted_at IS NULL", null).use { c ->
            if (c.moveToFirst()) c.getDouble(0) else -1.0
        }

    fun get(id: String): DaymarkEvent? =
        db.query("events", null, "id = ? AND deleted_at IS NULL", arrayOf(id), null, null, null).use { c ->
            if (!c.moveToFirst()) null else EventMapper.fromCursor(c)
        }

    /**
     * Unlike list and get, this also counts soft-deleted rows.
     */
    fun countAll(): Long =
        db.rawQuery("SELECT COUNT(*) FROM events", null).use { c -> if (c.moveToFirst()) c.getLong(0) else 0L }

    /** The first events of the ordered list, for the home-screen widget. */
    fun forWidget(limit: Int): List<DaymarkEvent> = list().take(limit.coerceAtLeast(1))

    /** Inserts or updates an event and, if asked, records the change in the outbox. */
    fun upsert(event: DaymarkEvent, writeOutbox: Boolean = true): DaymarkEvent {
        val values = EventMapper.toValues(event)
        // An update that matches no row falls through to an insert; insertOrThrow raises on a
        // constraint failure instead of returning -1.
        if (db.update("events", values, "id = ?", arrayOf(event.id)) == 0) {
            db.insertOrThrow("events", null, values)
        }
        if (writeOutbox) {
            // The payload is built from the event passed in, not re-read from the table.
            recordOutbox(event.id, "upsert", valuesToPayload(event))
        }
        return event
    }

    /** Inserts a record that already exists server-side, without queuing an upload. */
    fun insertFromCloud(event: DaymarkEvent): Boolean {
        // exists also sees soft-deleted rows, so a cloud copy never brings back an event deleted
        // here.
        if (exists(event.id)) return false
        upsert(event, writeOutbox = false)
        return true
    }

    fun exists(id: String): Boolean =
        db.rawQuery("SELECT 1 FROM events WHERE id = ? LIMIT 1", arrayOf(id)).use { it.moveToFirst() }

    /** Pending outbox changes for events, oldest first. */
    fun pendingChanges(limit: Int): List<PendingChange> {
        val out = mutableListOf<PendingChange>()
        // The limit is at least 1, so a limit of 0 still returns one row.
        db.query(
            "sync_outbox", arrayOf("id", "entity_id", "op", "payload_json"),
            "entity = ?", arrayOf("event"), null, null, "created_at ASC", limit.coerceAtLeast(1).toString(),
        ).use { c ->
            while (c.moveToNext()) {
                out.add(PendingChange(c.getLong(0), c.getString(1), c.getString(2), c.getString(3)))
            }
        }
        return out
    }

    fun dropPending(outboxIds: List<Long>) {
        if (outboxIds.isEmpty()) return
        // The ids are Longs joined as plain text into the IN list, not bound as arguments.
        db.delete("sync_outbox", "id IN (${idList(outboxIds)})", null)
    }

    fun bumpPending(outboxIds: List<Long>) {
        if (outboxIds.isEmpty()) return
        // Rows stay queued; only their attempt counter grows.
        db.execSQL("UPDATE sync_outbox SET attempts = attempts + 1 WHERE id IN (${idList(outboxIds)})")
    }

    /** Marks events as cloud-synced once no pending outbox rows reference them. */
    fun markSynced(eventIds: List<String>) {
        if (eventIds.isEmpty()) return
        // One placeholder per id, e.g. three ids give "?,?,?"; an event with an outbox row, such
        // as one edited after its upload, keeps its sync_state.
        val marks = eventIds.joinToString(",") { "?" }
        db.execSQL(
            "UPDATE events SET sync_state = 'synced' " +
                "WHERE id IN ($marks) AND id NOT IN (SELECT entity_id FROM sync_outbox WHERE entity = 'event')",
            eventIds.toTypedArray()
        )
    }

    /** Soft-deletes an event. Returns the deletion timestamp. */
    fun softDelete(id: String): Long {
        val now = System.currentTimeMillis()
        val values = ContentValues().apply {
            put("deleted_at", now)
            put("updated_at", now)
            put("sync_state", "local")
        }
        // Only an event that is still live is stamped, but the delete is queued even when no row
        // matched.
        db.update("events", values, "id = ? AND deleted_at IS NULL", arrayOf(id))
        // A delete payload holds just id and deletedAt.
        val payload = JSONObject().put("id", id).put("deletedAt", now).toString()
        recordOutbox(id, "delete", payload)
        return now
    }

    fun getMeta(key: String): String? =
        db.query("app_meta", arrayOf("value"), "key = ?", arrayOf(key), null, null, null).use { c ->
            if (c.moveToFirst()) c.getString(0) else null
        }

    fun setMeta(key: String, value: String) {
        val values = ContentValues().apply {
            put("key", key)
            put("value", value)
        }
        // On a constraint conflict the old row is replaced rather than kept.
        db.insertWithOnConflict("app_meta", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    private fun recordOutbox(entityId: String, op: String, payloadJson: String) {
        // Deleting first leaves one outbox row per event from this path, with attempts reset to 0.
        db.delete("sync_outbox", "entity = ? AND entity_id = ?", arrayOf("event", entityId))
        val values = ContentValues().apply {
            put("entity", "event")
            put("entity_id", entityId)
            put("op", op)
            put("payload_json", payloadJson)
            put("created_at", System.currentTimeMillis())
            put("attempts", 0)
        }
        db.insert("sync_outbox", null, values)
    }

    private fun valuesToPayload(event: DaymarkEvent): String {
        val json = JSONObject()
        json.put("id", event.id)
        json.put("title", event.title)
        json.put("mode", event.mode.wire)
        json.put("targetAt", event.targetAt)
        json.put("timezone", event.timezone)
        json.put("allDay", event.allDay)
        json.put("recurrence", event.recurrence?.let(EventMapper::encodeRecurrence))
        json.put("templateId", event.templateId)
        json.put("templateConfig", EventMapper.encodeConfig(event.templateConfig))
        json.put("coverMediaId", event.coverMediaId)
        json.put("coverAsCard", event.coverAsCard)
        json.put("pagePhotoBlur", event.pagePhotoBlur)
        json.put("cardPhotoBlur", event.cardPhotoBlur)
        json.put("notes", event.notes)
        json.put("remindDays", event.remindDays)
        json.put("pinned", event.pinned)
        json.put("sortOrder", event.sortOrder)
        json.put("createdAt", event.createdAt)
        json.put("updatedAt", event.updatedAt)
        // deletedAt is added to the payload only when it is set.
        event.deletedAt?.let { json.put("deletedAt", it) }
        return json.toString()
    }

    /**
     * For example, [3, 7] becomes "3,7".
     */
    private fun idList(ids: List<Long>): String = ids.joinToString(",")
}
