package plan.jiyiho.cn.daymark.domain

/** 会话列表项（对端用户 + 最后一条消息 + 未读数 + 静音、置顶标记）。 */
data class Conversation(
    val user: AccountUser,
    val last: ChatMessage,
    val unread: Int = 0,
    val muted: Boolean = false,
    val pinned: Boolean = false,
    val cleared: Boolean = false,
    val lastId: Long = 0,
)
