package plan.jiyiho.cn.daymark.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import java.io.File
import plan.jiyiho.cn.daymark.domain.ChatThreadPrefs

/**
 * Draws one local background image tile per file. A tap applies the file, and a long press marks
 * it for deletion.
 */
internal class BackgroundFileContent(
  private val items: List<File>,
  private val prefs: ChatThreadPrefs,
  private val onApplyLocalBg: (File) -> Unit,
  private val pendingDelete: MutableState<File?>,
) {
  @Composable
  public operator fun invoke(
    scope: LazyItemScope,
    index: Int,
  ) {
    val f: File = items.get(index)
    // The stored local background path is compared with this file's absolute path.
    val selected: Boolean = (this@BackgroundFileContent.prefs.bgLocal == f.absolutePath)
    val absolutePath: String = f.absolutePath
    // The lambda captures selected, so selected is part of the key. Without it, a stale lambda
    // could skip applying a file that is no longer selected.
    val onClick: () -> Unit = remember(selected, this@BackgroundFileContent.onApplyLocalBg, f) {
      {
        if (!selected) {
          this@BackgroundFileContent.onApplyLocalBg.invoke(f)
        }
      }
    }
    // The long press only records the file in pendingDelete. No file is removed here, so the
    // deletion is confirmed or done elsewhere.
    // If another file was already pending, it is replaced. Only one file is pending at a time.
    val onLongClick: () -> Unit = remember(f) { { this@BackgroundFileContent.pendingDelete.value = f } }
    ImageTile(absolutePath, selected, false, null, onClick, onLongClick)
  }
}
