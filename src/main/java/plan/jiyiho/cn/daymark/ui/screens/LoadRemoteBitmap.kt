package plan.jiyiho.cn.daymark.ui.screens

import android.content.Context
import android.graphics.Bitmap

import plan.jiyiho.cn.daymark.data.ImageDiskCache

/**
 * 经 ImageDiskCache 异步加载远端图为 Bitmap。
 */
internal suspend fun loadRemoteBitmap(context: Context, url: String, maxEdge: Int): Bitmap? =
    ImageDiskCache.load(context, url, maxEdge)
