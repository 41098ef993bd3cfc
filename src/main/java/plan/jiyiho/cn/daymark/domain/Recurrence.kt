package plan.jiyiho.cn.daymark.domain

/**
 * 循环规则：一个频率 + 间隔 + 星期 + 截止。
 *
 * @property freq weekly | monthly | yearly | daily | lunar_yearly（其余按 yearly 处理）
 * @property interval 每 N 个 freq 一次（周 2 = 双周）
 * @property byWeekday weekly 用，ISO 1=周一..7=周日
 * @property until 毫秒时间戳，过了这刻不再出现
 */
data class Recurrence(
    val freq: String = "weekly",
    val interval: Int = 1,
    val byWeekday: List<Int> = emptyList(),
    val until: Long? = null,
)
