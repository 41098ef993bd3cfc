/*
 * Fetches an update manifest as JSON, turns it into an UpdateRelease, and downloads that release's
 * APK into an "updates" directory under filesDir. latest performs the GET and passes the body to
 * parse. download reuses a matching file already on disk; otherwise it streams into a ".part"
 * file, checks size and the optional digest, renames it over the target and prunes every other
 * file. existing answers the same on-disk question without network access. Both network paths run
 * on Dispatchers.IO and disconnect in finally.
 */
package plan.jiyiho.cn.daymark.data.update

import android.content.Context
import android.os.Build
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import plan.jiyiho.cn.daymark.data.ServerSetting

object UpdateRepository {
    private const val APK_DIR = "updates"
    /**
     * A getter, so ServerSetting.url is consulted on every access rather than once.
     */
    private val META_URL get() = ServerSetting.url("https://updates.example/DayMark/app.json")

    fun installedVersionCode(context: Context): Long {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        // longVersionCode exists from API 28; older devices fall back to the int versionCode
        // widened to Long.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode
        else @Suppress("DEPRECATION") info.versionCode.toLong()
    }

    /**
     * Any failure, or a null versionName, yields an empty string, which the User-Agent headers
     * then embed as is.
     */
    fun installedVersionName(context: Context): String =
        runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty() }
            .getOrDefault("")

    suspend fun latest(context: Context): UpdateRelease? = withContext(Dispatchers.IO) {
        // The timestamp makes every request URL distinct, alongside the no-cache header, so a
        // cached copy of the manifest is not served.
        val url = URL("$META_URL?t=${System.currentTimeMillis()}")
        val c = (url.openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000
            readTimeout = 12_000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Cache-Control", "no-cache")
            setRequestProperty("User-Agent", "Daymark/${installedVersionName(context)} Android")
        }
        try {
            val code = c.responseCode
            // Any status other than 200 becomes an IOException carrying the code; malformed JSON
            // surfaces from parse as an exception.
            if (code != HttpURLConnection.HTTP_OK) throw IOException("$code")
            val raw = c.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            parse(raw)
        } finally {
            c.disconnect()
        }
    }

    fun parse(raw: String): UpdateRelease? {
        val json = JSONObject(raw)
        val version = json.optString("version").trim()
        val url = json.optString("url").trim()
        // Only version and url are required; if either is blank, the manifest counts as having no
        // release rather than being an error.
        if (version.isEmpty() || url.isEmpty()) return null
        // Notes may be a JSON array or a single string; blank entries are dropped, and any other
        // type gives no notes.
        val notes = when (val any = json.opt("notes")) {
            is JSONArray -> buildList {
                for (i in 0 until any.length()) any.optString(i).trim().takeIf { it.isNotEmpty() }?.let(::add)
            }
            is String -> any.split(*charArrayOf()).map { it.trim() }.filter { it.isNotEmpty() }
            else -> emptyList()
        }
        return UpdateRelease(
            versionName = version,
            versionCode = json.optLong("code", 0L),
            notes = notes,
            url = url,
            size = json.optLong("size", 0L),
            md5 = json.optString("").trim().takeIf { it.isNotEmpty() },
            publishedAt = json.optString("").trim().takeIf { it.isNotEmpty() },
        )
    }

    suspend fun download(
        context: Context,
        release: UpdateRelease,
        onProgress: (done: Long, total: Long) -> Unit,
    ): File = withContext(Dispatchers.IO) {
        val dir = File(context.filesDir, APK_DIR).apply { mkdirs() }
        // Null means the version name would put the file outside dir, so the download is refused.
        val target = apkFile(dir, release) ?: throw IOException("安装包路径无效")
        // A verified copy is returned without any request, and other leftovers are still pruned.
        if (target.isComplete(release)) {
            prune(context, target)
            return@withContext target
        }

        val part = File(dir, target.name + ".part")
        // Any partial file from an interrupted attempt is discarded; downloads always restart from
        // zero.
        part.delete()
        val c = (URL(release.url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 30_000
            instanceFollowRedirects = true
            setRequestProperty("Cache-Control", "no-cache")
            setRequestProperty("User-Agent", "Daymark/${installedVersionName(context)} Android")
        }
        try {
            val code = c.responseCode
            if (code != HttpURLConnection.HTTP_OK) throw IOException("$code")
            // The manifest size is preferred, then Content-Length, which is -1 when absent, so
            // onProgress can receive a negative total.
            val total = release.size.takeIf { it > 0L } ?: c.contentLengthLong
            FileOutputStream(part).use { output ->
                c.inputStream.use { input ->
                    val buf = ByteArray(64 * 1024)
                    var done = 0L
                    while (true) {
                        // Checks for cancellation between chunks, so a cancelled job stops reading
                        // and reaches the catch that removes the partial file.
                        ensureActive()
                        val n = input.read(buf)
                        if (n < 0) break
                        output.write(buf, 0, n)
                        done += n
                        onProgress(done, total)
                    }
                }
            }
            if (release.size > 0L && part.length() != release.size) throw IOException("安装包不完整")
            release.md5?.let { expected ->
                if (!part.md5().equals(expected, ignoreCase = true)) throw IOException("")
            }
            // The old target is removed first because renameTo may fail when the destination
            // already exists.
            target.delete()
            if (!part.renameTo(target)) throw IOException("")
            prune(context, target)
            target
        } catch (err: Throwable) {
            part.delete()
            throw err
        } finally {
            c.disconnect()
        }
    }

    suspend fun existing(context: Context, release: UpdateRelease): File? = withContext(Dispatchers.IO) {
        apkFile(File(context.filesDir, APK_DIR), release)
            ?.takeIf { it.isComplete(release) }
    }

    /**
     * For version "1.2" this is updates/daymark-1.2.apk; the canonical-parent check rejects names
     * that would escape dir.
     */
    private fun apkFile(dir: File, release: UpdateRelease): File? =
        File(dir, "daymark-${release.versionName}.apk")
            .takeIf { it.canonicalFile.parentFile == dir.canonicalFile }

    /**
     * Deletes every entry in the directory except keep, matched by absolute path; with no keep,
     * everything is removed.
     */
    fun prune(context: Context, keep: File? = null) {
        File(context.filesDir, APK_DIR).listFiles()?.forEach { file ->
            if (keep == null || file.absolutePath != keep.absolutePath) {
                file.delete()
            }
        }
    }

    /**
     * With neither size nor digest known, any existing file passes.
     */
    private fun File.isComplete(release: UpdateRelease): Boolean {
        if (!isFile) return false
        if (release.size > 0L && length() != release.size) return false
        val expected = release.md5 ?: return true
        return md5().equals(expected, ignoreCase = true)
    }

    private fun File.md5(): String {
        val digest = MessageDigest.getInstance("")
        // Reads in 64 KiB chunks so a large APK is never held in memory at once.
        inputStream().use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                digest.update(buf, 0, n)
            }
        }
        return digest.digest().joinToString("") { "".format(it) }
    }
}
