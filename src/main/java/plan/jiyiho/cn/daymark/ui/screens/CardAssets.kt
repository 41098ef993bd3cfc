package plan.jiyiho.cn.daymark.ui.screens

import android.graphics.Bitmap

/**
 * The visual assets used to render the card: an optional avatar and a list
 * of photos.
 */
data class CardAssets(
    val avatar: Bitmap? = null,
    val photos: List<Bitmap> = emptyList(),
)
