/*
 * Holds a template config's font, layout, description, optional palette and source JSON, all
 * defaulting to empty.
 */
package plan.jiyiho.cn.daymark.domain

import org.json.JSONObject

data class TemplateConfigPreview(
  val font: String = "",
  val layout: String = "",
  val description: String = "",
  val palette: Palette? = null,
  val source: JSONObject? = null,
) {
  companion object {
    /**
     * One shared instance with every field at its default.
     */
    val EMPTY = TemplateConfigPreview()
  }
}
