/*
 * Holds editable template settings as Compose snapshot state, so composables that read any field
 * recompose when it changes. Colors are kept as raw hex strings and turned into a Palette on
 * demand. json hands this form, the base JSON and a layout to mergeTemplateConfig.
 */
package plan.jiyiho.cn.daymark.ui.market

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import plan.jiyiho.cn.daymark.domain.Palette

class TemplateConfigForm {
  var description by mutableStateOf("")
  var font by mutableStateOf("serif")
  var background by mutableStateOf("#FAF8F2")
  var ink by mutableStateOf("#171512")
  var muted by mutableStateOf("#8F887B")
  var accent by mutableStateOf("#B8452F")
  var line by mutableStateOf("#DED7C9")
  var allowFontScale by mutableStateOf(true)
  var allowSeconds by mutableStateOf(true)
  var allowAccent by mutableStateOf(true)
  var allowBackground by mutableStateOf(true)
  var allowDate by mutableStateOf(true)
  var allowTitle by mutableStateOf(true)
  var dateStyle by mutableStateOf("ymd")

  fun json(baseJson: String, layout: String): String =
    mergeTemplateConfig(baseJson, this, layout)

  /**
   * Only surrounding whitespace is trimmed here, so a malformed color string reaches Palette as
   * typed.
   */
  fun palette() = Palette(
    background = background.trim(),
    ink = ink.trim(),
    muted = muted.trim(),
    accent = accent.trim(),
    line = line.trim(),
  )
}
