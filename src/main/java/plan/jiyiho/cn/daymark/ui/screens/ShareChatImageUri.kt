/*
 * Turns a cached chat image into a shareable content Uri. It copies the bytes to a file under
 * cacheDir/share and resolves that file through FileProvider.
 */
package plan.jiyiho.cn.daymark.ui.screens

import android.content.Context
import android.net.Uri

import androidx.core.content.FileProvider

import java.io.File

import plan.jiyiho.cn.daymark.data.ImageDiskCache

/**
 * 把聊天图字节写到本地 cache 并经 FileProvider 给出 content:// Uri，失败返回 null。
 */
internal suspend fun shareChatImageUri(context: Context, url: String): Uri? {
    val bytes = ImageDiskCache.bytes(context, url) ?: return null
    return try {
        val dir = File(context.cacheDir, "share").apply { mkdirs() }
        // A millisecond timestamp names each file, so repeated shares write separate files.
        val f = File(dir, "dm-${System.currentTimeMillis()}.jpg")
        f.writeBytes(bytes)
        FileProvider.getUriForFile(context, context.packageName + ".fileprovider", f)
    } catch (_: Throwable) {
        null
    }
}
