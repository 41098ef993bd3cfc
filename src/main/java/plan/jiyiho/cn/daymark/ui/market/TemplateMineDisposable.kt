package plan.jiyiho.cn.daymark.ui.market

import androidx.compose.runtime.DisposableEffectResult

// Releases the market store when the mine screen's effect leaves composition.
class TemplateMineDisposable(private val store: TemplateMarketStore) : DisposableEffectResult {
  /**
   * Compose calls this when the effect leaves composition or its keys change.
   */
  override fun dispose() {
    store.dispose()
  }
}
