package plan.jiyiho.cn.daymark.ui.activity

/** Claim ids of the two gift cards; DaymarkAppKt's activityReward reads the same values. */
object ActivityActionIds {
    const val ClaimDailyGift = "gift:basic"
    const val ClaimBonusGift = "gift:adv"
}
