package plan.jiyiho.cn.daymark.data.account

/** 活动礼物领取状态。 */
data class ActivityGift(
    val label: String,
    val unlocked: Boolean,
    val claimed: Boolean,
)
