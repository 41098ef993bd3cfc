package plan.jiyiho.cn.daymark.data.account

import plan.jiyiho.cn.daymark.domain.Conversation
import plan.jiyiho.cn.daymark.domain.InteractionSummary
import plan.jiyiho.cn.daymark.domain.NoticeSummary

/** 分页结果。 */
data class ConversationPage(
    val conversations: List<Conversation>,
    val unread: Int,
    val notice: NoticeSummary = NoticeSummary(),
    val interaction: InteractionSummary = InteractionSummary(),
)
