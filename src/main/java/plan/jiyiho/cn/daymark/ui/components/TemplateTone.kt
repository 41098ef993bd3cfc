/*
 * Groups five Compose colors (background, ink, muted, accent, line) into one value.
 */
package plan.jiyiho.cn.daymark.ui.components

import androidx.compose.ui.graphics.Color

data class TemplateTone(
  val background: Color,
  val ink: Color,
  val muted: Color,
  val accent: Color,
  val line: Color,
)
