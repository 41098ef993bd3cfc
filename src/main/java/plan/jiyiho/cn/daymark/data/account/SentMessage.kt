package plan.jiyiho.cn.daymark.data.account

import plan.jiyiho.cn.daymark.domain.ChatMessage

/**
 * 发送成功回执：返回的消息 [message] 与该会话的未读数 [unread]。
 */
data class SentMessage(
    val message: ChatMessage,
    val unread: Int,
)
