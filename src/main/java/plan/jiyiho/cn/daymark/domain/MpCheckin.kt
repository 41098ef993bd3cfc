package plan.jiyiho.cn.daymark.domain

/**
 * 签到结果:[awarded] 本次新增 mp、[balance] 签到后总量、[already] 是否今日已签。
 */
data class MpCheckin(val awarded: Long, val balance: Long, val already: Boolean)
