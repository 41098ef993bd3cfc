/*
 * Forwards to MediaFiles.decode with the file and maxEdge unchanged, returning its nullable
 * bitmap.
 */
package plan.jiyiho.cn.daymark.ui.components

import android.graphics.Bitmap
import java.io.File
import plan.jiyiho.cn.daymark.data.MediaFiles

@Suppress("NOTHING_TO_INLINE")
internal inline fun decodeChatImage(localFile: File, maxEdge: Int): Bitmap? = MediaFiles.decode(localFile, maxEdge)
