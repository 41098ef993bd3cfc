/*
 * Builds a local backup as a zip archive holding a manifest.json, a database snapshot taken
 * through DaymarkStore.snapshotTo, and every non-.tmp file under filesDir/media. The manifest
 * records the format number, the app version and the counts map that the snapshot call returns.
 * The archive is assembled in a cache file and only then copied to the caller's Uri. A finally
 * block deletes both cache files whether export succeeds or throws.
 */
package plan.jiyiho.cn.daymark.data

import android.content.Context
import android.net.Uri
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONObject

/** 导出本地备份：zip 包内含 manifest.json、数据库快照和 media 目录下的文件。*/
object BackupExport {

    private const val FORMAT = 1
    const val EXTENSION = "daymark"
    const val MIME = "application/octet-stream" // .daymark 为自定义格式

    /**
     * Locale.US keeps the digits ASCII, and the time is taken to the minute in the device's
     * default time zone, so two exports in the same minute get the same suggested name.
     */
    fun suggestedName(now: Long = System.currentTimeMillis()): String {
        val stamp = SimpleDateFormat("yyyyMMdd-HHmm", Locale.US).format(Date(now))
        return "时迹备份-$stamp.$EXTENSION"
    }

    class Failure(message: String) : Exception(message)

    fun export(context: Context, target: Uri) {
        val appContext = context.applicationContext
        val tempDir = File(appContext.cacheDir, "backup").apply { mkdirs() }
        val snapshot = File(tempDir, "daymark.db")
        val temp = File(tempDir, "backup-${System.currentTimeMillis()}.${EXTENSION}")
        try {
            // Removes any leftover snapshot first, so the check below can only pass on a file
            // written by this call.
            snapshot.delete()
            val counts = DaymarkStore.snapshotTo(appContext, snapshot)
            // A missing or empty snapshot stops the export before any zipping, and the finally
            // block still cleans up.
            if (!snapshot.isFile || snapshot.length() == 0L) throw Failure("快照生成失败")

            val manifest = JSONObject().apply {
                put("app", "daymark")
                put("format", FORMAT)
                put("versionName", versionName(appContext))
                put("dbVersion", 5)
                put("exportedAt", System.currentTimeMillis())
                put("counts", JSONObject().also { obj -> counts.forEach { (k, v) -> obj.put(k, v) } })
            }
            temp.outputStream().buffered().use { stream ->
                ZipOutputStream(stream).use { zip ->
                    zip.putNextEntry(ZipEntry("manifest.json"))
                    zip.write(manifest.toString(2).toByteArray())
                    zip.closeEntry()

                    zip.putNextEntry(ZipEntry("daymark.db"))
                    snapshot.inputStream().use { it.copyTo(zip) }
                    zip.closeEntry()

                    writeMedia(appContext, zip)
                }
            }
            // Build the whole archive in the cache first and only then open the target. Mode "wt"
            // truncates the target, so a failure while zipping never leaves a half-written backup
            // at the chosen location. A target that can't be opened throws rather than giving null.
            runCatching { appContext.contentResolver.openOutputStream(target, "wt") }.getOrNull()?.use { output ->
                temp.inputStream().use { input -> input.copyTo(output) }
            } ?: throw Failure("无法写入所选位置")
        } finally {
            snapshot.delete()
            temp.delete()
        }
    }

    /**
     * Each file is opened before its entry is added, so a file that can't be read is skipped
     * without leaving an empty entry. Entry names use '/' whatever the platform separator, so a
     * nested file becomes media/a/b.jpg and keeps its subfolder.
     */
    private fun writeMedia(context: Context, zip: ZipOutputStream) {
        val root = File(context.filesDir, "media")
        if (!root.isDirectory) return
        root.walkTopDown()
            .filter { it.isFile && !it.name.endsWith(".tmp") }
            .forEach { file ->
                val input = runCatching { file.inputStream() }.getOrNull() ?: return@forEach
                val relative = file.relativeTo(root).path.replace(File.separatorChar, '/')
                input.use { stream ->
                    zip.putNextEntry(ZipEntry("media/$relative"))
                    stream.copyTo(zip)
                    zip.closeEntry()
                }
            }
    }

    /**
     * A failed lookup and a null versionName both end up as an empty string in the manifest.
     */
    private fun versionName(context: Context): String = runCatching {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName
    }.getOrNull().orEmpty()
}
