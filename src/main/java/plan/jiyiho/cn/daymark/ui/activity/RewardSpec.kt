package plan.jiyiho.cn.daymark.ui.activity

/** 奖励芯片的内容：文字与色调。 */
data class RewardSpec(val text: String, val tone: RewardTone)

/** Mp draws the mark seal in the accent colour; Vip draws a gold crown. */
enum class RewardTone { Mp, Vip }
