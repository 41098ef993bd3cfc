package plan.jiyiho.cn.daymark.ui

import plan.jiyiho.cn.daymark.data.account.TemplateMarketApi
import plan.jiyiho.cn.daymark.domain.TemplateUseResult

internal class TemplateUseTask(
    private val token: String,
    private val numeric: Long
) {
    /**
     * Reports one use of the market template. The server's answer (first use, balance) or the
     * failure goes back to the caller instead of being dropped; run itself never throws.
     */
    suspend fun run(): Result<TemplateUseResult> =
        runCatching { TemplateMarketApi().use(token, numeric) }

}
