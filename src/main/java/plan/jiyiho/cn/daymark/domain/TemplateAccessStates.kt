/*
 * String constants for a template's access state, plus one set that groups the states counting as
 * owned, so callers can test ownership with one membership check.
 */
package plan.jiyiho.cn.daymark.domain

/**
 * 模板权限状态的取值；[owned] 为表示已拥有的几种状态。
 */
object TemplateAccessStates {
    const val FREE = "free"
    const val MEMBER_GET = "memberGet"
    const val MEMBER_ONLY = "memberOnly"
    const val START_TRIAL = "startTrial"
    const val SUB_OVER = "subOver"
    const val TRIAL_OVER = "trialOver"
    const val OWNED_PERM = "ownedPerm"
    const val OWNED_MEMBER = "ownedMember"
    const val OWNED_TRIAL = "ownedTrial"
    const val OWNED_SUB = "ownedSub"
    const val NEED_PURCHASE = "needPurchase"
    const val NEED_FOLLOW = "needFollow"
    const val NEED_FOLLOW_TRIAL = "needFollowTrial"
    const val NEED_SUBSCRIBE = "needSubscribe"
    const val GET_BY_FOLLOW = "getByFollow"
    const val COOLING = "cooling"
    const val TRIAL_USED = "trialUsed"

    /**
     * Only the four OWNED_* values belong here, so FREE, COOLING and every other state test as not
     * owned.
     */
    val owned = setOf(OWNED_PERM, OWNED_MEMBER, OWNED_TRIAL, OWNED_SUB)
}
