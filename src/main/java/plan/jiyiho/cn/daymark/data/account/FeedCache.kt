/*
 * Keeps feed page JSON as one file per key in the app's private feed-cache directory; reads give
 * null on any failure, and writes go through a temp file renamed into place, with errors ignored.
 */
package plan.jiyiho.cn.daymark.data.account

import android.content.Context
import java.io.File

/**
 * 帖子列表的本地缓存：按 key 在应用私有目录 feed-cache 下保存整页响应 JSON。
 */
class FeedCache(context: Context) {

    private val dir = File(context.filesDir, "feed-cache")

    /** 读到的整页 JSON；无缓存或读取失败返回 null（读不到就当没有，绝不抛）。 */
    fun read(key: String): String? = runCatching {
        val f = File(dir, "$key.json")
        if (f.isFile) f.readText(Charsets.UTF_8) else null
    }.getOrNull()

    /** 原子写：先写临时文件再 rename，避免半截文件被下次读到。缓存写入失败静默忽略。 */
    fun write(key: String, raw: String) {
        runCatching {
            dir.mkdirs()
            val tmp = File(dir, "$key.json.tmp")
            tmp.writeText(raw, Charsets.UTF_8)
            val target = File(dir, "$key.json")
            // When the first rename fails, for example because the target already exists, the old
            // file is deleted and the rename tried once more.
            if (!tmp.renameTo(target)) { target.delete(); tmp.renameTo(target) }
        }
    }
}
