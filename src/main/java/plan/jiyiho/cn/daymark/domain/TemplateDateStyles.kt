/*
 * Normalizes date-style strings so that only exact "md" survives and everything else becomes
 * "ymd".
 */
package plan.jiyiho.cn.daymark.domain

object TemplateDateStyles {
  const val YMD = "ymd"
  const val MD = "md"

  fun normalize(value: String): String {
    return if (value == MD) MD else YMD
  }
}
