package plan.jiyiho.cn.daymark.data.account

/** 活动引导用的社群链接。 */
data class ActivityLinks(val xhs: String, val douyin: String, val group: String)
