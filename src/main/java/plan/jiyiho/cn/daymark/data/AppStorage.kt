/*
 * Measures how much space the app uses and clears its cached files, with all disk work on the IO
 * dispatcher. Size scans and deletions catch their own errors, so a missing or unreadable
 * directory counts as zero and a clear carries on quietly.
 */
package plan.jiyiho.cn.daymark.data

import android.content.Context
import android.os.StatFs
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 扫描各目录体积 / 清缓存 / 清临时。 */
object AppStorage {

    suspend fun scan(context: Context): StorageUsage = withContext(Dispatchers.IO) {
        val files = context.filesDir

        // image：img/ + feed-cache/ + mp-cache/
        val image = listOf("img", "feed-cache", "mp-cache")
            .sumOf { dirSize(File(files, it)) }

        // media：media/ + chat-bg/
        val media = listOf("media", "chat-bg").sumOf { dirSize(File(files, it)) }

        // db：databases/
        val db = dirSize(File(files.parentFile, "databases"))

        // app：APK 本体体积
        val app = runCatching {
            File(context.applicationInfo.sourceDir).length()
        }.getOrDefault(0L)

        // cache / 总量 / 可用量
        val stat = runCatching { StatFs(files.absolutePath) }.getOrNull()
        val cache = dirSize(context.cacheDir)
        // If StatFs cannot be built, total and free both report 0.
        val total = stat?.totalBytes ?: 0L
        val free = stat?.availableBytes ?: 0L

        // Cache is passed before app here, matching StorageUsage's parameter order.
        StorageUsage(image, media, db, cache, app, total, free)
    }

    /** 清缓存：删图片缓存 + feed-cache/ + mp-cache/ 离线缓存。 */
    suspend fun clearCache(context: Context) = withContext(Dispatchers.IO) {
        ImageDiskCache.clear(context)
        // Only the contents are deleted and the directories are kept, and a failure in one
        // directory does not stop the other.
        listOf("feed-cache", "mp-cache").forEach { dir ->
            runCatching { File(context.filesDir, dir).listFiles()?.forEach { it.deleteRecursively() } }
        }
    }

    /** 清临时文件：清空 cacheDir。 */
    suspend fun clearTemp(context: Context): Result<Unit> = withContext(Dispatchers.IO) {
        // Unlike clearCache, an error here is returned in the Result rather than dropped.
        runCatching { context.cacheDir.listFiles()?.forEach { it.deleteRecursively() }; Unit }
    }

    private fun dirSize(dir: File): Long = runCatching {
        // Only regular files are counted, so two 1024-byte files in nested folders give 2048.
        if (!dir.exists()) 0L else dir.walkTopDown().filter { it.isFile }.sumOf { it.length() }
    }.getOrDefault(0L)
}
