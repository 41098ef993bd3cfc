/*
 * Sends a collect request for a market template and copies the result into Compose state that the
 * caller owns. The busy flag is raised and the old error cleared before the call, and finally
 * lowers the flag whatever the outcome.
 */
package plan.jiyiho.cn.daymark.ui.market

import androidx.compose.runtime.MutableState
import plan.jiyiho.cn.daymark.data.account.ApiException
import plan.jiyiho.cn.daymark.data.account.TemplateMarketApi
import plan.jiyiho.cn.daymark.domain.MarketTemplate

suspend fun collectTemplate(
    api: TemplateMarketApi,
    session: String,
    t: MarketTemplate,
    onOpenLogin: () -> Unit,
    collectBusy: MutableState<Boolean>,
    actionError: MutableState<String?>,
    template: MutableState<MarketTemplate>,
    collectNote: MutableState<String?>,
) {
    collectBusy.value = true; actionError.value = null
    try {
        val r = api.collect(session, t.id)
        // Only collects and collected change here; every other field is taken from t.
        template.value = t.copy(collects = r.collects, collected = r.collected)
        // 有 awarded 才提示到账迹点
        collectNote.value = if (r.awarded > 0) "已收藏 · +${r.awarded} 迹点到账" else if (r.collected) "已收藏" else "已取消收藏"
    } catch (e: Exception) {
        if (e is ApiException && e.status == 401) onOpenLogin() else actionError.value = e.message ?: "操作失败"
    } finally { collectBusy.value = false }
}
