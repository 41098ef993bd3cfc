package plan.jiyiho.cn.daymark.ui.screens

import android.content.Context

import plan.jiyiho.cn.daymark.data.ImageDiskCache

/** 磁盘已缓存的文件字节数（无缓存返回 null）。 */
internal suspend fun cachedFileSize(context: Context, key: String): Long? =
    ImageDiskCache.cachedFile(context, key)?.length()
