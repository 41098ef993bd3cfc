/*
 * Lets a Compose disposable effect call dispose on the given TemplateMarketStore when the effect
 * leaves composition.
 */
package plan.jiyiho.cn.daymark.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import plan.jiyiho.cn.daymark.ui.market.TemplateMarketStore

private class MarketStoreDisposer(
    private val marketStore: TemplateMarketStore,
) : DisposableEffectResult {
    override fun dispose() {
        marketStore.dispose()
    }
}
