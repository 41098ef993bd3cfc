package plan.jiyiho.cn.daymark.domain

/**
 * 模板共享页的作者信息。[official] 标记官方模板；[member]/[beta]/[developer]
 * 为作者的身份标识，默认均为 false。
 */
data class TemplateAuthor(
    val id: Long = 0,
    val uid: String = "",
    val username: String = "",
    val avatar: String? = null,
    val official: Boolean = false,
    val member: Boolean = false,
    val beta: Boolean = false,
    // 管理者标识。
    val developer: Boolean = false,
)
