package plan.jiyiho.cn.daymark.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import plan.jiyiho.cn.daymark.domain.ChatBgKind
import plan.jiyiho.cn.daymark.domain.ChatThreadPrefs

/**
 * Draws the paper tone tile for one list index; tapping it chooses that paper.
 */
internal class BackgroundPaperContent(
  private val items: List<String>,
  private val prefs: ChatThreadPrefs,
  private val onChoosePaper: (String) -> Unit,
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
    // The index comes from the list and must stay within items.
    val p: String = items.get(index)
    composer.startReplaceGroup(-538694089)
    sourceInformation(composer, "C*789@29551L23,786@29376L221:ChatInfoScreen.kt#74b8hu")
    // A tile is selected only when the background kind is PAPER and its value equals this entry.
    val selected: Boolean = (this@BackgroundPaperContent.prefs.bgKind ==
        ChatBgKind.PAPER) && (this@BackgroundPaperContent.prefs.bgValue == p)
    sourceInformationMarkerStart(composer, 813912166, "CC(remember):ChatInfoScreen.kt#9igjgp")
    // The click lambda is rebuilt only when the callback or the paper value changes. Otherwise the
    // remembered instance is reused, so ToneTile sees a stable argument.
    val invalid: Boolean = composer.changed(this@BackgroundPaperContent.onChoosePaper) or
        composer.changed(p)
    var value: Any? = composer.rememberedValue()
    if (invalid || value === Composer.Empty) {
      value = { this@BackgroundPaperContent.onChoosePaper.invoke(p) }
      composer.updateRememberedValue(value)
    }
    @Suppress("UNCHECKED_CAST")
    val onClick = value as () -> Unit
    sourceInformationMarkerEnd(composer)
    ToneTile(p, selected, onClick, composer, 0x00000000)
    composer.endReplaceGroup()
    if (isTraceInProgress()) traceEventEnd()
  }
}
