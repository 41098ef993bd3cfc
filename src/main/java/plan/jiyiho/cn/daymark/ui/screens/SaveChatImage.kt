/*
 * Gets the image bytes through the disk cache, then returns the gallery writer's result for those
 * bytes.
 */
package plan.jiyiho.cn.daymark.ui.screens

import android.content.Context

import plan.jiyiho.cn.daymark.data.ImageDiskCache

/** 读取聊天图字节并写入相册；取不到字节时返回 false。 */
internal suspend fun saveChatImage(context: Context, url: String): Boolean {
    val bytes = ImageDiskCache.bytes(context, url) ?: return false
    return saveChatImageToGallery(context, bytes)
}
