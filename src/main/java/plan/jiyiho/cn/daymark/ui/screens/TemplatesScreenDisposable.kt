/*
 * Adapts a TemplateMarketStore to DisposableEffectResult, so disposing the Compose effect disposes
 * that store.
 */
package plan.jiyiho.cn.daymark.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import plan.jiyiho.cn.daymark.ui.market.TemplateMarketStore

private class TemplatesScreenDisposable(
    private val store: TemplateMarketStore,
) : DisposableEffectResult {
    override fun dispose() = store.dispose()
}
