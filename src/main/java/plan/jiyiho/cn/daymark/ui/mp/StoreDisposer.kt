/*
 * Disposes the MpStore when the Compose effect is disposed.
 */
package plan.jiyiho.cn.daymark.ui.mp

import androidx.compose.runtime.DisposableEffectResult

class StoreDisposer(
  private val store: MpStore,
) : DisposableEffectResult {
  override fun dispose() {
    store.dispose()
  }
}
