/*
 * Stores a page bitmap's width divided by its height in a shared snapshot map, keyed by page
 * number.
 */
package plan.jiyiho.cn.daymark.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.ImageBitmap

/**
 * 记录某一页图片的宽高比。
 */
internal suspend fun recordPageAspect(aspects: SnapshotStateMap<Int, Float>, page: Int, bitmap: ImageBitmap) {
    aspects[page] = bitmap.width.toFloat() / bitmap.height.toFloat()
}
