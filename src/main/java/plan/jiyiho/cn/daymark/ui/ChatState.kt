package plan.jiyiho.cn.daymark.ui

import plan.jiyiho.cn.daymark.domain.AccountUser
import plan.jiyiho.cn.daymark.domain.ChatBgShare
import plan.jiyiho.cn.daymark.domain.ChatMessage
import plan.jiyiho.cn.daymark.domain.ChatThreadPrefs

/**
 * 聊天页状态。
 *
 * @property peer      对端用户；null 表示未加载
 * @property messages  消息列表
 * @property nextBefore 分页游标
 * @property messageCount 该会话总条数；null 表示未知
 */
data class ChatState(
    val peer: AccountUser? = null,
    val messages: List<ChatMessage> = emptyList(),
    val loading: Boolean = false,
    val loadingMore: Boolean = false,
    val error: String? = null,
    val nextBefore: Long = 0L,
    /** 该线程的偏好 */
    val prefs: ChatThreadPrefs = ChatThreadPrefs(),
    /** 该线程的背景分享；null 未设 */
    val share: ChatBgShare? = null,
    val messageCount: Int? = null,
)
