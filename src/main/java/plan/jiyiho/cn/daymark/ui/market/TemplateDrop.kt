/*
 * Drops a market template through the API, replaces the shown template with the server's copy and
 * closes the confirmation dialog. Busy and error state are handled as in the collect flow.
 */
package plan.jiyiho.cn.daymark.ui.market

import androidx.compose.runtime.MutableState
import plan.jiyiho.cn.daymark.data.account.ApiException
import plan.jiyiho.cn.daymark.data.account.TemplateMarketApi
import plan.jiyiho.cn.daymark.domain.MarketTemplate

suspend fun dropTemplate(
    api: TemplateMarketApi,
    session: String,
    t: MarketTemplate,
    onOpenLogin: () -> Unit,
    dropBusy: MutableState<Boolean>,
    actionError: MutableState<String?>,
    template: MutableState<MarketTemplate>,
    showDropDialog: MutableState<Boolean>,
) {
    dropBusy.value = true; actionError.value = null
    try {
        val r = api.drop(session, t.id)
        template.value = r.template
        showDropDialog.value = false
    } catch (e: Exception) {
        if (e is ApiException && e.status == 401) onOpenLogin() else actionError.value = e.message ?: "操作失败"
        // The dialog also closes on failure, so the error shows outside it; on a 401, login opens
        // instead.
        showDropDialog.value = false
    } finally { dropBusy.value = false }
}
