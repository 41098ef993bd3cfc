package plan.jiyiho.cn.daymark.domain

/**
 * 模板权限状态。
 * @property state 状态取值（[TemplateAccessStates]）
 * @property label 卡面角标文案
 * @property action 主按钮
 * @property cooldownUntil 冷却到期时间戳（0 = 无冷却）
 * @property grant 该模板的授权记录，可为空
 * @property balance 余额
 */
data class TemplateAccessState(
    val state: String = "",
    val label: String = "",
    val action: TemplateAccessAction = TemplateAccessAction(),
    val cooldownUntil: Long = 0L,
    val grant: TemplateGrant? = null,
    val balance: Long = 0L,
)
