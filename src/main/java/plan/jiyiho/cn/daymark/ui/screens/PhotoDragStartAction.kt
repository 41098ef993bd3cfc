/*
 * Begins a drag over the photo grid from one photo. It sets dragging, chooses remove mode when the
 * photo is already selected, plays long-press haptics and passes this photo to photoGridPaint.
 */
package plan.jiyiho.cn.daymark.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

import plan.jiyiho.cn.daymark.data.LocalAlbum

internal class PhotoDragStartAction(
    private val selected: List<Long>,
    private val photo: LocalAlbum.LocalPhoto,
    private val haptic: HapticFeedback,
    private val dragging: MutableState<Boolean>,
    private val removing: MutableState<Boolean>,
    private val onToggle: (Long) -> Unit,
    private val maxSelect: Int,
) : () -> Unit {
    override fun invoke() {
        dragging.value = true
        // The mode is set before photoGridPaint runs, so that call already sees it for this photo.
        removing.value = photo.id in selected
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        photoGridPaint(selected, onToggle, maxSelect, removing, photo.id)
    }
}
