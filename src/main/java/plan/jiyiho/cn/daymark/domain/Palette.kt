/*
 * Groups five named colour roles, each kept as a plain string.
 */
package plan.jiyiho.cn.daymark.domain

data class Palette(
    val background: String,
    val ink: String,
    val muted: String,
    val accent: String,
    val line: String,
)
