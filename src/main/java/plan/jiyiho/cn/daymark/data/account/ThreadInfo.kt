/*
 * Chat thread prefs, optional background share, and message count together.
 */
package plan.jiyiho.cn.daymark.data.account

import plan.jiyiho.cn.daymark.domain.ChatBgShare
import plan.jiyiho.cn.daymark.domain.ChatThreadPrefs

data class ThreadInfo(
    val prefs: ChatThreadPrefs, val share: ChatBgShare?, val messageCount: Int
)
