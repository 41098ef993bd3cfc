/*
 * Keeps per-widget settings in the widget_configs table, keyed by widget id. put inserts or
 * replaces a row. config and eventId read one row, all lists the event of every widget, and delete
 * removes one row. The database is supplied by the caller.
 */
package plan.jiyiho.cn.daymark.data

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase

class WidgetConfigDao(private val db: SQLiteDatabase) {

    class Row(val eventId: String?, val templateId: String, val configJson: String)

    fun eventId(widgetId: Int): String? = config(widgetId)?.eventId

    fun config(widgetId: Int): Row? = db.query(
        "widget_configs", arrayOf("event_id", "template_id", "config_json"),
        "id = ?", arrayOf(widgetId.toString()), null, null, null,
    ).use {
        // No row for the widget id gives null, which eventId passes on unchanged.
        if (!it.moveToFirst()) return null
        Row(
            if (it.isNull(0)) null else it.getString(0),
            it.getString(1).orEmpty(),
            it.getString(2).orEmpty(),
        )
    }

    fun put(widgetId: Int, eventId: String?, templateId: String, configJson: String) {
        // With CONFLICT_REPLACE, a constraint conflict replaces the existing row, and updated_at
        // is stamped afresh on every put.
        db.insertWithOnConflict(
            "widget_configs",
            null,
            ContentValues().apply {
                put("id", widgetId)
                put("event_id", eventId)
                put("template_id", templateId)
                put("config_json", configJson)
                put("updated_at", System.currentTimeMillis())
            },
            SQLiteDatabase.CONFLICT_REPLACE,
        )
    }

    fun all(): Map<Int, String?> = db.rawQuery(
        "SELECT id, event_id FROM widget_configs ORDER BY id",
        null,
    ).use {
        buildMap {
            // Rows arrive in ascending id order, so the map iterates in that order.
            while (it.moveToNext()) put(it.getInt(0), if (it.isNull(1)) null else it.getString(1))
        }
    }

    fun delete(widgetId: Int) {
        db.delete("widget_configs", "id = ?", arrayOf(widgetId.toString()))
    }
}
