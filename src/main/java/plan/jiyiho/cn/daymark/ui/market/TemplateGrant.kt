/*
 * Sends a grant request with the given verb for a template, raising busy around the call and
 * updating template on success.
 */
package plan.jiyiho.cn.daymark.ui.market

import androidx.compose.runtime.MutableState
import plan.jiyiho.cn.daymark.data.account.ApiException
import plan.jiyiho.cn.daymark.data.account.TemplateMarketApi
import plan.jiyiho.cn.daymark.domain.MarketTemplate

suspend fun grantTemplate(
    api: TemplateMarketApi,
    session: String,
    t: MarketTemplate,
    verb: String,
    onOpenLogin: () -> Unit,
    busy: MutableState<Boolean>,
    actionError: MutableState<String?>,
    template: MutableState<MarketTemplate>,
) {
    busy.value = true; actionError.value = null
    try {
        val r = api.grant(session, t.id, verb)
        template.value = r.template // 成功后用服务端返回的模板刷新
    } catch (e: Exception) {
        // A 401 opens login and leaves actionError null; any other failure shows the exception
        // message, or the fallback when the message is null.
        if (e is ApiException && e.status == 401) onOpenLogin() else actionError.value = e.message ?: "操作失败"
    } finally { busy.value = false }
}
