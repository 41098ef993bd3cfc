package plan.jiyiho.cn.daymark.data.account

/** 活动里的基础任务：rewardMp 为奖励数，completed / claimed 为完成与领取状态。 */
data class ActivityBasicTask(
    val key: String,
    val name: String,
    val rewardMp: Int,
    val completed: Boolean,
    val claimed: Boolean,
)
