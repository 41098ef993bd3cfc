package plan.jiyiho.cn.daymark.data.account

/** 活动里的广告类任务：pf 为平台、flow 为入口、label 为显示标签；acc 可为空。 */
data class ActivityAdvTask(
    val pf: String,
    val flow: String,
    val name: String,
    val sub: String,
    val label: String,
    val acc: String?,
    val verified: Boolean,
    val claimed: Boolean,
    val expired: Boolean,
    val inGroup: Boolean,
    val qqBound: Boolean,
)
