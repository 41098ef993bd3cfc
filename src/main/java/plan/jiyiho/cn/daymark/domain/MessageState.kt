package plan.jiyiho.cn.daymark.domain

/**
 * 出站消息的送达状态。
 */
enum class MessageState { SENDING, SENT, FAILED }
