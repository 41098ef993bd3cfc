package plan.jiyiho.cn.daymark.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import java.util.UUID
import plan.jiyiho.cn.daymark.domain.MediaItem

/**
 * 本地图片文件：选图/拍照先落到 cacheDir/incoming/ 暂存（统一转成 JPEG），
 * 事件保存时 [commit] 进 filesDir/media/，数据库只记相对路径。
 * 缩略图放 cacheDir/thumbs/，相机输出放 cacheDir/capture/（经 FileProvider 交给相机）。
 */
object MediaFiles {

    private const val MEDIA_DIR = "media"
    private const val INCOMING_DIR = "incoming"
    private const val CAPTURE_DIR = "capture"
    private const val THUMB_DIR = "thumbs"

    // 导入时长边上限；更大的图按比例缩到这个尺寸再存。
    private const val IMPORT_EDGE = 2560
    private const val THUMB_EDGE = 512
    private const val JPEG_QUALITY = 90

    /** 暂存中的 JPEG：尚未进 media/，[sha256] 随媒体行一起入库。 */
    data class IncomingImage(val file: File, val sha256: String, val width: Int, val height: Int)

    /** 把选中的图复制进暂存区并转成 JPEG；读不出来返回 null。 */
    fun importFromUri(context: Context, uri: Uri): IncomingImage? {
        val raw = File(stagingDir(context), "${UUID.randomUUID()}.src")
        return try {
            val copied = runCatching {
                context.contentResolver.openInputStream(uri)?.use { input ->
                    raw.outputStream().use { input.copyTo(it) }
                } != null
            }.getOrDefault(false)
            if (copied) importFromFile(context, raw) else null
        } finally {
            raw.delete()
        }
    }

    /** 与 [importFromUri] 相同：复制进暂存区并统一成 JPEG。 */
    fun copyIncomingFromUri(context: Context, uri: Uri): IncomingImage? = importFromUri(context, uri)

    /** 由本地文件（相机输出、下载的封面）生成暂存 JPEG；源文件不动，由调用方处理。 */
    fun importFromFile(context: Context, file: File): IncomingImage? = runCatching {
        val bitmap = decode(file, IMPORT_EDGE) ?: return null
        val target = File(stagingDir(context), "${UUID.randomUUID()}.jpg")
        try {
            target.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, it) }
            if (target.length() == 0L) throw IOException("empty jpeg")
            IncomingImage(target, sha256(target), bitmap.width, bitmap.height)
        } catch (e: Throwable) {
            target.delete()
            throw e
        } finally {
            bitmap.recycle()
        }
    }.getOrNull()

    /** 把已经写好的 JPEG（如裁好的头像）包成 [IncomingImage]。 */
    fun wrap(file: File, width: Int, height: Int): IncomingImage? =
        runCatching { IncomingImage(file, sha256(file), width, height) }.getOrNull()

    /**
     * 把暂存图复制进 media/：先写 *.tmp 再改名，中途失败不会留下半截文件。
     * 返回新的媒体记录（新 id），失败时抛异常。
     */
    fun commit(context: Context, eventId: String, image: IncomingImage): MediaItem {
        val id = UUID.randomUUID().toString()
        val relativePath = "$id.jpg"
        val root = mediaRoot(context).apply { mkdirs() }
        val target = File(root, relativePath)
        val tmp = File(root, "$relativePath.tmp")
        try {
            image.file.inputStream().use { input -> tmp.outputStream().use { input.copyTo(it) } }
            if (!tmp.renameTo(target)) throw IOException("无法保存图片")
        } catch (e: Throwable) {
            tmp.delete()
            throw e
        }
        return MediaItem(
            id = id,
            eventId = eventId,
            relativePath = relativePath,
            width = image.width,
            height = image.height,
            byteSize = target.length(),
            createdAt = System.currentTimeMillis(),
        )
    }

    /** 封面行已入库：暂存文件不再需要。 */
    fun saveIncoming(image: IncomingImage) {
        image.file.delete()
    }

    /** 底图行已入库：暂存文件不再需要。 */
    fun saveIncomingBackdrop(image: IncomingImage) {
        image.file.delete()
    }

    /** 删掉 media/ 下的文件及其缩略图。 */
    fun delete(context: Context, relativePath: String) {
        val file = absolute(context, relativePath) ?: return
        thumbFile(context, file).delete()
        file.delete()
    }

    /** 相对路径 → media/ 下的文件；空路径或越出 media/ 时返回 null。 */
    fun absolute(context: Context, relativePath: String): File? {
        if (relativePath.isBlank()) return null
        val root = mediaRoot(context).canonicalFile
        val file = File(root, relativePath).canonicalFile
        return file.takeIf { it.path.startsWith(root.path + File.separator) }
    }

    /** 解码到长边不超过 [maxEdge]（≤0 为原尺寸），并按 EXIF 方向摆正；读不出来返回 null。 */
    fun decode(file: File, maxEdge: Int): Bitmap? = decodeStream({ file.inputStream() }, maxEdge)

    /** 该图的缩略图文件（长边 ≤512）；原图比缩略图新时重做。失败返回 null。 */
    fun ensureThumb(context: Context, file: File): File? = runCatching {
        if (!file.isFile) return null
        val thumb = thumbFile(context, file)
        if (thumb.isFile && thumb.length() > 0 && thumb.lastModified() >= file.lastModified()) return thumb
        val bitmap = decode(file, THUMB_EDGE) ?: return null
        val tmp = File(thumb.path + ".tmp")
        try {
            tmp.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 85, it) }
            if (!tmp.renameTo(thumb)) throw IOException("thumb rename failed")
        } finally {
            tmp.delete()
            bitmap.recycle()
        }
        thumb
    }.getOrNull()

    /** 相机输出文件：cacheDir/capture/ 下的新文件。 */
    fun prepareCaptureFile(context: Context): File {
        val dir = File(context.cacheDir, CAPTURE_DIR).apply { mkdirs() }
        return File(dir, "capture-${UUID.randomUUID()}.jpg")
    }

    /** 经 FileProvider 交给相机的 content:// 地址。 */
    fun captureUri(context: Context, file: File): Uri =
        FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)

    /**
     * 两遍读流：先只读尺寸算 inSampleSize，再解码；超出 [maxEdge] 的部分按比例缩，
     * 最后按 EXIF 方向旋转。[open] 每次调用须给出一条新流。
     */
    internal fun decodeStream(open: () -> InputStream?, maxEdge: Int): Bitmap? = runCatching {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        (open() ?: return null).use { BitmapFactory.decodeStream(it, null, bounds) }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sample = 1
        if (maxEdge > 0) {
            while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxEdge) sample *= 2
        }
        val decoded = open()?.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
        } ?: return null
        val rotation = open()?.use { exifRotation(it) } ?: 0
        val longest = maxOf(decoded.width, decoded.height)
        val scale = if (maxEdge in 1 until longest) maxEdge.toFloat() / longest else 1f
        if (rotation == 0 && scale == 1f) return decoded
        val matrix = Matrix().apply {
            postScale(scale, scale)
            postRotate(rotation.toFloat())
        }
        val out = Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
        if (out !== decoded) decoded.recycle()
        out
    }.getOrNull()

    private fun exifRotation(input: InputStream): Int =
        when (runCatching { ExifInterface(input).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL) }
            .getOrDefault(ExifInterface.ORIENTATION_NORMAL)) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90
            ExifInterface.ORIENTATION_ROTATE_180 -> 180
            ExifInterface.ORIENTATION_ROTATE_270 -> 270
            else -> 0
        }

    private fun mediaRoot(context: Context): File = File(context.filesDir, MEDIA_DIR)

    private fun stagingDir(context: Context): File = File(context.cacheDir, INCOMING_DIR).apply { mkdirs() }

    private fun thumbFile(context: Context, file: File): File {
        val dir = File(context.cacheDir, THUMB_DIR).apply { mkdirs() }
        return File(dir, hex(MessageDigest.getInstance("SHA-256").digest(file.absolutePath.toByteArray())).take(32) + ".jpg")
    }

    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                digest.update(buf, 0, n)
            }
        }
        return hex(digest.digest())
    }

    private fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }
}
