package plan.jiyiho.cn.daymark.domain

/**
 * 消息上的单个 emoji 反馈。
 * [count] 聚合人数;[mine] 自己是否已点。
 * 纯值对象,无 Android 依赖。
 */
data class MessageReaction(
    val emoji: String,
    val count: Int = 1,
    val mine: Boolean = false,
)
