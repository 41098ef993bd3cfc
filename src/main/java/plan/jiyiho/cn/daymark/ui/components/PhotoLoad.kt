package plan.jiyiho.cn.daymark.ui.components

import androidx.compose.ui.graphics.ImageBitmap

/** Result of loading a photo: the bitmap, if any, and whether loading failed. */
internal class PhotoLoad(val bitmap: ImageBitmap?, val failed: Boolean)
