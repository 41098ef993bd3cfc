/*
 * Maps rows of the media table to MediaItem and back. Every read goes through the private query
 * helper, which sorts by created_at ascending and reads columns by name. So get and backdropFor
 * return the oldest match when more than one row qualifies. insert takes kind and sha256 apart
 * from the item. delete returns the relative path and leaves the file itself to the caller.
 */
package plan.jiyiho.cn.daymark.data

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import plan.jiyiho.cn.daymark.domain.MediaItem

/** `media` 表的访问层：只存媒体文件的元数据（相对路径、尺寸、大小等）。 */
internal class MediaDao(private val db: SQLiteDatabase) {

    /** 全部媒体，按创建时间从旧到新。 */
    fun list(): List<MediaItem> = query(null, null)

    /** 某事件下的媒体。 */
    fun forEvent(eventId: String): List<MediaItem> = query("event_id = ?", arrayOf(eventId))

    /**
     * Returns null when no row has this id.
     */
    fun get(id: String): MediaItem? = query("id = ?", arrayOf(id)).firstOrNull()

    /** 该事件绑定的「封面底图」（kind='backdrop'），没有则为 null。 */
    fun backdropFor(eventId: String): MediaItem? =
        query("event_id = ? AND kind = ?", arrayOf(eventId, "backdrop")).firstOrNull()

    /**
     * kind defaults to "cover", while backdropFor looks for "backdrop"; mime is always written as
     * image/jpeg, whatever the item is.
     */
    fun insert(item: MediaItem, sha256: String?, kind: String = "cover") {
        val values = ContentValues().apply {
            put("id", item.id)
            put("event_id", item.eventId)
            put("kind", kind)
            put("relative_path", item.relativePath)
            put("mime", "image/jpeg")
            put("width", item.width)
            put("height", item.height)
            put("byte_size", item.byteSize)
            put("sha256", sha256)
            put("created_at", item.createdAt)
        }
        // A constraint failure, such as a duplicate id, throws SQLException instead of returning
        // -1.
        db.insertOrThrow("media", null, values)
    }

    /** 删除元数据，返回该媒体文件的相对路径；不存在时返回 null。 */
    fun delete(id: String): String? {
        // The row is read first so its path can be returned; for an unknown id nothing is deleted
        // and the result is null.
        val path = get(id)?.relativePath ?: return null
        db.delete("media", "id = ?", arrayOf(id))
        return path
    }

    private fun query(selection: String?, args: Array<String>?): List<MediaItem> = buildList {
        // A null column list selects every column, and a null selection matches every row.
        db.query("media", null, selection, args, null, null, "created_at ASC").use { c ->
            while (c.moveToNext()) {
                // getColumnIndexOrThrow throws IllegalArgumentException if the media table lacks
                // any of these columns.
                add(
                    MediaItem(
                        id = c.getString(c.getColumnIndexOrThrow("id")),
                        eventId = c.getString(c.getColumnIndexOrThrow("event_id")),
                        relativePath = c.getString(c.getColumnIndexOrThrow("relative_path")),
                        width = c.getInt(c.getColumnIndexOrThrow("width")),
                        height = c.getInt(c.getColumnIndexOrThrow("height")),
                        byteSize = c.getLong(c.getColumnIndexOrThrow("byte_size")),
                        createdAt = c.getLong(c.getColumnIndexOrThrow("created_at")),
                        kind = c.getString(c.getColumnIndexOrThrow("kind")),
                    ),
                )
            }
        }
    }
}
