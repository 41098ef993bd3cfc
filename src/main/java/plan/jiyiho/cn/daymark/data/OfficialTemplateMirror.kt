/*
 * Keeps a local copy of the official templates in the shared templates table, kept apart from
 * other rows by kind = 'official'. save turns each Template into JSON and replaces the whole
 * official batch inside DaymarkStore.write. load reads the rows back in saved order and parses
 * them. Both run on Dispatchers.IO and swallow errors.
 */
package plan.jiyiho.cn.daymark.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import plan.jiyiho.cn.daymark.domain.Template

/**
 * 官方模板（kind='official'）的本地镜像：存放在 templates 表中独立的 kind 行，查询不串。
 */
object OfficialTemplateMirror {

    private const val KIND = "official"

    /** 存在本地 mirror 的全部官方模板（按 sort_order 排）；读取失败时返回空列表。 */
    suspend fun load(context: Context): List<Template> = withContext(Dispatchers.IO) {
        // Any read failure yields an empty list, and a row whose JSON fails to parse is dropped on
        // its own, so one bad row never hides the rest.
        runCatching {
            DaymarkStore.read(context) { OfficialTemplateDao(it).list() }
                .mapNotNull { runCatching { TemplateCatalog.fromJson(JSONObject(it)) }.getOrNull() }
        }.getOrDefault(emptyList())
    }

    /** 整体覆盖 mirror（幂等）：先删 official 旧行，再写新批次。空列表不动 mirror，保留上次。 */
    suspend fun save(context: Context, templates: List<Template>) {
        // An empty list counts as "nothing fetched", so the previous mirror stays.
        if (templates.isEmpty()) return
        withContext(Dispatchers.IO) {
            // A failed write is swallowed silently, so callers get no error signal.
            runCatching {
                DaymarkStore.write(context) { OfficialTemplateDao(it).replaceAll(templates) }
            }
        }
    }

    private class OfficialTemplateDao(private val db: SQLiteDatabase) {

        fun list(): List<String> {
            val out = mutableListOf<String>()
            // id breaks ties between equal sort_order values, keeping the order stable.
            db.query(
                "templates",
                arrayOf("config_json"),
                "kind = ?", arrayOf(KIND),
                null, null, "sort_order ASC, id ASC",
            ).use { c ->
                while (c.moveToNext()) out.add(c.getString(0))
            }
            return out
        }

        fun replaceAll(templates: List<Template>) {
            // Only official rows are cleared, so rows of other kinds survive the replace.
            db.delete("templates", "kind = ?", arrayOf(KIND))
            val now = System.currentTimeMillis()
            templates.forEachIndexed { idx, t ->
                val v = ContentValues().apply {
                    put("id", t.id)
                    put("name", t.name)
                    put("base_id", t.id)
                    put("config_json", TemplateCatalog.toJson(t).toString())
                    put("kind", KIND)
                    // The list index becomes the order load returns, e.g. the third template gets
                    // 2.
                    put("sort_order", idx)
                    put("created_at", now)
                    put("updated_at", now)
                }
                // An id that repeats in the batch, or already exists in a row of another kind, is
                // overwritten by this row.
                db.insertWithOnConflict("templates", null, v, SQLiteDatabase.CONFLICT_REPLACE)
            }
        }
    }
}
