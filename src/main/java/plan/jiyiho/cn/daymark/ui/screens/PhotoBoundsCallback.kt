/*
 * Stores a reported rectangle under the photo's id in a shared map, replacing any earlier
 * rectangle for that id.
 */
package plan.jiyiho.cn.daymark.ui.screens

import androidx.compose.ui.geometry.Rect

import plan.jiyiho.cn.daymark.data.LocalAlbum

internal class PhotoBoundsCallback(
    private val bounds: MutableMap<Long, Rect>,
    private val photo: LocalAlbum.LocalPhoto,
) : (Rect) -> Unit {
    override fun invoke(box: Rect) {
        bounds[photo.id] = box
    }
}
