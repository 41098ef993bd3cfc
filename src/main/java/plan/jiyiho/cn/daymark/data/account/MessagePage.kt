package plan.jiyiho.cn.daymark.data.account

import plan.jiyiho.cn.daymark.domain.AccountUser
import plan.jiyiho.cn.daymark.domain.ChatBgShare
import plan.jiyiho.cn.daymark.domain.ChatMessage
import plan.jiyiho.cn.daymark.domain.ChatThreadPrefs

/** 拉取往来消息的一页：对方资料 + 消息 + 用于下一页的游标 + 未读数。 */
data class MessagePage(
    val user: AccountUser,
    val messages: List<ChatMessage>,
    val nextBefore: Long,
    val unread: Int,
    val prefs: ChatThreadPrefs = ChatThreadPrefs(),
    val share: ChatBgShare? = null,
)
