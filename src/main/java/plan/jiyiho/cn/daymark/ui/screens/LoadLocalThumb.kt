/*
 * Decodes a thumbnail for a local path on the IO dispatcher.
 */
package plan.jiyiho.cn.daymark.ui.screens

import android.graphics.Bitmap

internal suspend fun loadLocalThumb(path: String): Bitmap? =
    kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) { decodeThumb(path) }
