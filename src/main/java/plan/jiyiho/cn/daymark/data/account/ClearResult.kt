package plan.jiyiho.cn.daymark.data.account

import plan.jiyiho.cn.daymark.domain.ChatThreadPrefs

/** 清空结果：会话偏好与未读数。 */
data class ClearResult(val prefs: ChatThreadPrefs, val unread: Int)
