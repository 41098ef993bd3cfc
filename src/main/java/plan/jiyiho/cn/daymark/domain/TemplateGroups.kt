/*
 * Lists six template group keys in a fixed order and maps each key to a Chinese label.
 */
package plan.jiyiho.cn.daymark.domain

object TemplateGroups {
  val order: List<String> = listOf("minimal", "paper", "film", "nature", "type", "festive")

  fun label(group: String): String {
    return when (group) {
      "minimal" -> "极简"
      "paper" -> "纸感"
      "film" -> "胶片"
      "nature" -> "自然"
      "type" -> "字排"
      "festive" -> "节庆"
      else -> group
    }
  }
}
