package plan.jiyiho.cn.daymark.ui

import plan.jiyiho.cn.daymark.data.account.TemplateMarketApi

internal class TemplateUseTask(
    private val token: String,
    private val numeric: Long
) {
    /**
     * Any exception, including one from building the API client, is caught and dropped, so run
     * never throws.
     */
    suspend fun run() {
        runCatching { TemplateMarketApi().use(token, numeric) }
    }

}
