package plan.jiyiho.cn.daymark.domain

/**
 * 新消息应用内横幅。
 */
data class IncomingBanner(val peer: AccountUser, val message: ChatMessage, val seq: Long)
