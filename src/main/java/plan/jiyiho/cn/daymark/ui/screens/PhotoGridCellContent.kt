/*
 * Renders one photo cell of a lazy grid. It looks up the photo at the given index and works out
 * whether it is selected and whether it is at the limit. It then hands PhotoCell remembered
 * callback objects for opening, toggling, reporting bounds and drag selection. The drag callbacks
 * share the bounds map, the selected list and the dragging and removing states with the other
 * photo-grid handlers.
 */
package plan.jiyiho.cn.daymark.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.hapticfeedback.HapticFeedback
import plan.jiyiho.cn.daymark.data.LocalAlbum.LocalPhoto

class PhotoGridCellContent(
    private val items: List<Any?>,
    private val selectedSet: Set<Long>,
    private val maxReached: Boolean,
    private val onOpen: (Int) -> Unit,
    private val onToggle: (Long) -> Unit,
    private val bounds: MutableMap<Long, Rect>,
    private val selected: List<Long>,
    private val haptic: HapticFeedback,
    private val maxSelect: Int,
    private val dragging: MutableState<Boolean>,
    private val removing: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // Every item reached through this cell must be a LocalPhoto; any other item makes the cast
        // throw.
        val photo = items[index] as LocalPhoto
        val isSelected = photo.id in selectedSet
        // A cell is flagged at the limit only when the cap is reached and it is not already
        // selected, so selected photos never show that flag.
        val atLimit = maxReached && photo.id !in selectedSet
        val onOpenPhoto = remember(onOpen, index) { PhotoOpenAction(onOpen, index) }
        val onToggleId = remember(onToggle, photo) { PhotoToggleAction(onToggle, photo) }
        val reportBounds = remember(bounds, photo) { PhotoBoundsCallback(bounds, photo) }
        val startDrag = remember(selected, photo, haptic, onToggle, maxSelect) {
            PhotoDragStartAction(selected, photo, haptic, dragging, removing, onToggle, maxSelect)
        }
        val paintAt = remember(bounds) { PhotoGridTapHandler(bounds, selected, onToggle, maxSelect, removing) }
        val resetDrag = remember { PhotoGridDragReset(dragging) }
        PhotoCell(
            photo = photo,
            selected = isSelected,
            atLimit = atLimit,
            seed = index,
            onOpen = onOpenPhoto,
            onToggle = onToggleId,
            onBounds = reportBounds,
            onStartDrag = startDrag,
            onDragTo = paintAt,
            onDragEnd = resetDrag,
        )
    }
}
