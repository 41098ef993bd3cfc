package plan.jiyiho.cn.daymark.data.account

import plan.jiyiho.cn.daymark.domain.ChatMessage
import plan.jiyiho.cn.daymark.domain.CirclePost
import plan.jiyiho.cn.daymark.domain.InteractionItem
import plan.jiyiho.cn.daymark.domain.InteractionSummary
import plan.jiyiho.cn.daymark.domain.NoticeSummary

/**
 * 一次增量同步的结果包：新帖 [posts]、新消息 [messages]、新互动条目 [interactions]，
 * 以及各自的续拉位置和未读数 [unread]。
 */
data class SyncDelta(
    val posts: List<CirclePost>,
    val nextPostId: Long,
    val messages: List<ChatMessage>,
    val nextMsgId: Long,
    val nextReadAt: Long,
    val unread: Int,
    val interactions: List<InteractionItem> = emptyList(),
    val nextInteractionId: Long = 0L,
    /** 互动提醒摘要。 */
    val interaction: InteractionSummary? = null,
    /** 公告提醒。 */
    val notice: NoticeSummary? = null,
)
