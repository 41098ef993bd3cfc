/*
 * Plain value holder whose four fields all default to false or zero.
 */
package plan.jiyiho.cn.daymark.domain

data class TemplateCollectResult(
    val collected: Boolean = false,
    val collects: Int = 0,
    val awarded: Int = 0,
    val balance: Long = 0,
)
