/*
 * Renders the tile for the paper name at a list index, marking it selected and handing ToneTile a
 * click callback that passes that name to onChoosePaper.
 */
package plan.jiyiho.cn.daymark.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import plan.jiyiho.cn.daymark.domain.ChatBgKind
import plan.jiyiho.cn.daymark.domain.ChatThreadPrefs

internal class BackgroundPaperContent(
  private val items: List<String>,
  private val prefs: ChatThreadPrefs,
  private val onChoosePaper: (String) -> Unit,
) {
  @Composable
  public operator fun invoke(
    scope: LazyItemScope,
    index: Int,
  ) {
    val p: String = items.get(index)
    // Selected needs both the paper kind and a matching value; the same value stored under another
    // kind leaves this tile unselected.
    val selected: Boolean = (this@BackgroundPaperContent.prefs.bgKind ==
        ChatBgKind.PAPER) && (this@BackgroundPaperContent.prefs.bgValue == p)
    val onClick: () -> Unit = remember(this@BackgroundPaperContent.onChoosePaper, p) {
      { this@BackgroundPaperContent.onChoosePaper.invoke(p) }
    }
    ToneTile(p, selected, onClick)
  }
}
