/*
 * Renders one album row of a lazy list by index, highlighting it when its name equals the selected
 * name.
 */
package plan.jiyiho.cn.daymark.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class AlbumItemContent(
    private val items: List<AlbumEntry>,
    private val selected: String,
    private val onSelect: (String) -> Unit,
    private val onDismiss: () -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val entry = items[index]
        // A click reports the album name first and only then runs onDismiss, so the choice is
        // delivered before dismissal.
        AlbumRow(entry.name, entry.count, entry.cover, selected == entry.name) {
            onSelect(entry.name)
            onDismiss()
        }
    }
}
