package plan.jiyiho.cn.daymark.ui

import plan.jiyiho.cn.daymark.domain.ChatMessage

/** 聊天记录里的「搜索」状态 */
data class ChatSearchState(
    val query: String = "",
    val loading: Boolean = false,
    val results: List<ChatMessage> = emptyList(),
    /** 已搜过且结果已返回（用于区分「未搜索」与「无结果」） */
    val done: Boolean = false,
    val error: String? = null,
)
