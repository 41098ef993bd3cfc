package plan.jiyiho.cn.daymark.domain

/**
 * 当前用户的会员状态。纯值对象,无 Android 依赖。
 */
data class Membership(
    /** 是否有效会员。 */
    val member: Boolean = false,
    /** 到期时间;会员且为 0 = 永久。 */
    val memberUntil: Long = 0,
    /** 可购会员方案列表(无则空)。 */
    val plans: List<MemberPlan> = emptyList(),
    /** 用户群(空 = 未配置)。 */
    val group: String = "",
    /** 可用支付方式。 */
    val methods: List<PayMethod> = emptyList(),
    /** 待支付订单;null = 无。 */
    val pending: PendingOrder? = null,
    /** 各方案补贴状态。 */
    val subsidy: Map<String, SubsidyPlanState> = emptyMap(),
    /** 联系 QQ。 */
    val qq: String = "",
    /** 是否已加入社区。 */
    val community: Boolean = false,
) {
    /** 永久会员判定。 */
    val permanent get() = member && memberUntil == 0L
}
