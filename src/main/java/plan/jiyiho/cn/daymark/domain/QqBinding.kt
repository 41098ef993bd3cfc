package plan.jiyiho.cn.daymark.domain

/**
 * QQ 号绑定。
 */
data class QqBinding(
    val qq: String,
    val community: Boolean,
)
