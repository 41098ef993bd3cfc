/*
 * Maps a pointer offset to a photo id through photoGridHitAt and the bounds map, then passes that
 * id to photoGridPaint; offsets that hit nothing are ignored.
 */
package plan.jiyiho.cn.daymark.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

internal class PhotoGridTapHandler(
    private val bounds: Map<Long, Rect>,
    private val selected: List<Long>,
    private val onToggle: (Long) -> Unit,
    private val maxSelect: Int,
    private val removing: MutableState<Boolean>,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        val id = photoGridHitAt(bounds, offset) ?: return
        photoGridPaint(selected, onToggle, maxSelect, removing, id)
    }
}
