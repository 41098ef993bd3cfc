/*
 * Keeps a bounded local cache of market templates as JSON rows in the shared templates table,
 * tagged with kind = 'market'. load and save run on the IO dispatcher and open the database
 * through DaymarkStore. Both wrap the work in runCatching, so on error load returns an empty list
 * and save does nothing. Each upsert replaces the row by id and then trims the market rows to the
 * newest KEEP_ROWS.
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
 * 市场模板的「本机镜像缓存」—— 复用 [DaymarkStore] 同库里的 `templates` 表,
 * 只读写 `kind = 'market'` 的行,不碰同表里其他 kind 的行.
 */
internal object MarketTemplateMirror {

    /**
     * Bound into every WHERE clause and written into every inserted row, so rows of other kinds in
     * the shared table are left alone.
     */
    private const val KIND = "market"

    /** 本地最多保留的市场模板行数,超出的按 updated_at 从旧到新删掉. */
    private const val KEEP_ROWS = 120

    /** 读本地镜像缓存(`templates` 表里 `kind='market'` 的行);解析失败的行跳过,整体出错时返回空列表. */
    suspend fun load(context: Context): List<Template> = withContext(Dispatchers.IO) {
        runCatching {
            // Each config_json string is parsed on its own, so one malformed row is dropped
            // instead of emptying the whole result.
            DaymarkStore.read(context) { db -> MarketTemplateDao(db).list() }
                .mapNotNull { runCatching { TemplateCatalog.fromJson(JSONObject(it)) }.getOrNull() }
        }.getOrDefault(emptyList())
    }

    /** 覆盖写入一份市场模板到本地缓存;出错时静默忽略. */
    suspend fun save(context: Context, template: Template) {
        withContext(Dispatchers.IO) {
            runCatching {
                DaymarkStore.write(context) { db -> MarketTemplateDao(db).upsert(template) }
            }
        }
    }

    /**
     * 镜像缓存读写 DAO —— 所有读写都用 WHERE kind 限定在 `kind='market'` 的行上.
     */
    private class MarketTemplateDao(private val db: SQLiteDatabase) {

        /**
         * The id ASC tie-break keeps the order stable when two rows share an updated_at
         * millisecond.
         */
        fun list(): List<String> = buildList {
            db.query(
                "templates", arrayOf("config_json"),
                "kind = ?", arrayOf(KIND), null, null, "updated_at DESC, id ASC",
            ).use { c ->
                while (c.moveToNext()) add(c.getString(0))
            }
        }

        /** 同 id 行已有 → 覆盖为最新内容;之后只保留最新的 [KEEP_ROWS] 行. **只碰自己 `kind='market'` 这片.** */
        fun upsert(template: Template) {
            val now = System.currentTimeMillis()
            val values = ContentValues().apply {
                put("id", template.id)
                put("name", template.name)
                put("base_id", template.id)
                put("config_json", TemplateCatalog.toJson(template).toString())
                put("kind", KIND)
                put("sort_order", 0)
                // CONFLICT_REPLACE deletes the conflicting row before inserting, so created_at
                // records the latest save, not the first.
                put("created_at", now)
                put("updated_at", now)
            }
            db.insertWithOnConflict("templates", null, values, SQLiteDatabase.CONFLICT_REPLACE)
            // With 121 market rows after the insert, the subquery keeps the newest 120 and the
            // oldest is deleted; the row just written has the latest updated_at, so it survives.
            db.execSQL(
                "DELETE FROM templates WHERE kind = ? AND id NOT IN (" +
                    "SELECT id FROM templates WHERE kind = ? ORDER BY updated_at DESC LIMIT $KEEP_ROWS)",
                arrayOf(KIND, KIND),
            )
        }
    }
}
