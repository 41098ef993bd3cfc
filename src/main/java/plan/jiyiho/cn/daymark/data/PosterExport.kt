/*
 * Turns a poster bitmap into a PNG that is either saved to the shared Pictures/Daymark folder or
 * written to cache for sharing. frame pads the image onto a solid background, and fileName builds
 * the default name. The two suspend entry points do their disk and provider work on the IO
 * dispatcher. saveToGallery uses MediaStore from API 29 (Q) onward and otherwise writes the file
 * directly and asks the media scanner to index it, reporting success as a Boolean. shareFile
 * returns a FileProvider content Uri, or null on any failure. The object keeps no mutable state,
 * so calls can come in any order.
 */
package plan.jiyiho.cn.daymark.data

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore

import androidx.core.content.FileProvider

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 海报导出：给 [Bitmap] 加上底色边框，保存到系统相册（`Pictures/Daymark/`），
 * 或写入缓存目录供分享。Android 10+ 走 MediaStore，之前的版本直接写公共图片目录。
 */
object PosterExport {

    /**
     * Both save paths put files in this subfolder of Pictures, so the MediaStore relative path and
     * the legacy directory resolve to the same place.
     */
    private const val FOLDER = "Daymark"

    /** 在 [background] 底色上给 [bitmap] 加一圈边距，边距 ≈ 图宽 8%，至少 24px。 */
    fun frame(bitmap: Bitmap, background: Int): Bitmap {
        // Hardware bitmaps cannot be drawn into a software Canvas, so the pixels are copied out
        // first.
        val soft = software(bitmap)
        // The border is 8% of the width, truncated and floored at 24 px. A 1000 px wide image gets
        // 80 px; a 200 px image computes 16, which is raised to 24.
        val frame = (soft.width * 0.08f).toInt().coerceAtLeast(24)
        // The border is added on every side, so a 1000×1500 image with an 80 px border becomes
        // 1160×1660.
        val out = Bitmap.createBitmap(soft.width + frame * 2, soft.height + frame * 2, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        canvas.drawColor(background)
        canvas.drawBitmap(soft, frame.toFloat(), frame.toFloat(), null)
        return out
    }

    /** 硬件位图复制成 ARGB_8888 的软件位图；复制失败或本来就不是硬件位图时原样返回。 */
    fun software(bitmap: Bitmap): Bitmap =
        if (bitmap.config == Bitmap.Config.HARDWARE) bitmap.copy(Bitmap.Config.ARGB_8888, false) ?: bitmap else bitmap

    /** 海报默认文件名：时迹-标题-yyyyMMdd.png；标题为空时用“时刻”，文件名非法字符换成下划线。 */
    fun fileName(title: String, timeMs: Long): String {
        // Whitespace-only titles also fall back. Backslash, slash, colon, star, question mark,
        // quote, angle brackets and pipe each become an underscore, so "a/b" gives "a_b".
        val safeTitle = title.ifBlank { "时刻" }.replace(Regex("[\\\\/:*?\"<>|]"), "_")
        // The date uses the default time zone; the fixed locale keeps the digits stable whatever
        // the device language.
        val date = SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(Date(timeMs))
        return "时迹-$safeTitle-$date.png"
    }

    /** 写入 `Pictures/Daymark/`。成功 true。 */
    suspend fun saveToGallery(context: Context, bitmap: Bitmap, name: String): Boolean =
        withContext(Dispatchers.IO) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) saveViaMediaStore(context, bitmap, name)
            else saveLegacy(context, bitmap, name)
        }

    /** 写到 cache 目录并经 [FileProvider] 暴露，返回可分享的 content:// Uri；失败 null。 */
    suspend fun shareFile(context: Context, bitmap: Bitmap, name: String): Uri? = withContext(Dispatchers.IO) {
        // Any exception from the directory, the write or the provider lookup becomes null.
        runCatching {
            val dir = File(context.cacheDir, "share").apply { mkdirs() }
            val file = File(dir, name)
            // PNG is lossless, so the quality value has no effect. A cached file with the same
            // name is overwritten.
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            // getUriForFile throws if no provider with this authority covers the folder;
            // runCatching turns that into null.
            FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        }.getOrNull()
    }

    private fun saveViaMediaStore(context: Context, bitmap: Bitmap, name: String): Boolean {
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, name)
            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
            put(MediaStore.Images.Media.RELATIVE_PATH, "${Environment.DIRECTORY_PICTURES}/$FOLDER")
            // A pending row stays hidden from other apps until IS_PENDING is reset after a
            // complete write.
            put(MediaStore.Images.Media.IS_PENDING, 1)
        }
        val uri = resolver.insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values)
            ?: return false
        val ok = runCatching {
            // A null stream, a false return from compress, or an exception all count as failure.
            resolver.openOutputStream(uri)?.use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } ?: false
        }.getOrDefault(false)
        // Deleting the pending row means a failed write leaves no empty entry in the gallery.
        if (!ok) { resolver.delete(uri, null, null); return false }
        // The values are cleared so that the update only flips IS_PENDING and does not resend the
        // name or path.
        values.clear()
        values.put(MediaStore.Images.Media.IS_PENDING, 0)
        resolver.update(uri, values, null, null)
        return true
    }

    private fun saveLegacy(context: Context, bitmap: Bitmap, name: String): Boolean = runCatching {
        val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), FOLDER)
        dir.mkdirs()
        val file = File(dir, name)
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The scan runs asynchronously with no callback, so true is returned before indexing
        // finishes.
        MediaScannerConnection.scanFile(context, arrayOf(file.absolutePath), arrayOf("image/png"), null)
        true
    }.getOrDefault(false)
}
