package plan.jiyiho.cn.daymark.domain

/**
 * 某一档位的抽取状态。
 * canDraw：是否可进行基础抽取；canDrawBonus：是否可抽取额外福利。
 * bonus* 字段记录额外福利的抽取情况。
 */
data class SubsidyPlanState(
    val plan: String,
    val planLabel: String,
    val price: Int,
    val canDraw: Boolean,
    val active: SubsidyDraw? = null,
    val lastReleased: SubsidyDraw? = null,
    val canDrawBonus: Boolean = false,
    val bonusUsed: Boolean = false,
    val bonusActive: SubsidyDraw? = null,
)
