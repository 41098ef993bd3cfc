package plan.jiyiho.cn.daymark.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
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
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
  public override operator fun invoke(
    scope: LazyItemScope,
    index: Int,
    composer: Composer,
    changed: Int,
  ) {
    sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
    var dirty = changed
    if ((changed and 0x00000006) == 0) {
      dirty = dirty or (if (composer.changed(scope)) 0x00000004 else 0x00000002)
    }
    if ((changed and 0x00000030) == 0) {
      dirty = dirty or (if (composer.changed(index)) 0x00000020 else 0x00000010)
    }
    // Neither the scope nor the index changed: keep the previous content.
    if ((dirty and 0x00000093) == 0x00000092 && composer.skipping) {
      composer.skipToGroupEnd()
      return
    }
    if (isTraceInProgress()) traceEventStart(-632812321, dirty, -1,
        "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
    val f: File = items.get(index)
    composer.startReplaceGroup(1199218057)
    sourceInformation(composer,
        "C*878@33837L39,877@33777L24,872@33555L344:ChatInfoScreen.kt#74b8hu")
    // The stored local background path is compared with this file's absolute path.
    val selected: Boolean = (this@BackgroundFileContent.prefs.bgLocal == f.absolutePath)
    val absolutePath: String = f.absolutePath
    sourceInformationMarkerStart(composer, 731432003, "CC(remember):ChatInfoScreen.kt#9igjgp")
    // The lambda captures selected, so selected is part of the key. Without it, a stale lambda
    // could skip applying a file that is no longer selected.
    val invalid: Boolean = composer.changed(selected) or
        composer.changed(this@BackgroundFileContent.onApplyLocalBg) or
        composer.changedInstance(f)
    var value: Any? = composer.rememberedValue()
    if (invalid || value === Composer.Empty) {
      value = {
        if (!selected) {
          this@BackgroundFileContent.onApplyLocalBg.invoke(f)
        }
      }
      composer.updateRememberedValue(value)
    }
    @Suppress("UNCHECKED_CAST")
    val onClick = value as () -> Unit
    sourceInformationMarkerEnd(composer)
    sourceInformationMarkerStart(composer, 731430068, "CC(remember):ChatInfoScreen.kt#9igjgp")
    // The long press only records the file in pendingDelete. No file is removed here, so the
    // deletion is confirmed or done elsewhere.
    val invalidDelete: Boolean = composer.changedInstance(f)
    var valueDelete: Any? = composer.rememberedValue()
    if (invalidDelete || valueDelete === Composer.Empty) {
      // If another file was already pending, it is replaced. Only one file is pending at a time.
      valueDelete = { this@BackgroundFileContent.pendingDelete.value = f }
      composer.updateRememberedValue(valueDelete)
    }
    @Suppress("UNCHECKED_CAST")
    val onLongClick = valueDelete as () -> Unit
    sourceInformationMarkerEnd(composer)
    ImageTile(absolutePath, selected, false, null, onClick, onLongClick, composer, 0x00000d80, 0)
    composer.endReplaceGroup()
    if (isTraceInProgress()) traceEventEnd()
  }
}
