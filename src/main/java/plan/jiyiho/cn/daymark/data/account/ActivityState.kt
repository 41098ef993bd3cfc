package plan.jiyiho.cn.daymark.data.account

/** 活动整体状态（基础任务 / 高级任务 / 礼物 / 链接 / QQ）。 */
data class ActivityState(
    val basicTasks: List<ActivityBasicTask>,
    val basicGift: ActivityGift,
    val accumMp: Int,
    val advVisible: Boolean,
    val advTasks: List<ActivityAdvTask>,
    val advGift: ActivityGift,
    val links: ActivityLinks,
    val claimable: Int,
    val qq: String?,
)
