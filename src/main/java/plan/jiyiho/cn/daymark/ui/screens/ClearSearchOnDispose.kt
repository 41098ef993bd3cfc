/*
 * Disposable effect result that calls onClearSearch when the effect leaves the composition or
 * restarts.
 */
package plan.jiyiho.cn.daymark.ui.screens

import androidx.compose.runtime.DisposableEffectResult

internal class ClearSearchOnDispose(
  private val onClearSearch: () -> Unit,
) : DisposableEffectResult {
  public override fun dispose() {
    onClearSearch()
  }
}
