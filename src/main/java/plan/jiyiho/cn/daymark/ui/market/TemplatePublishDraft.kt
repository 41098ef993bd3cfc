package plan.jiyiho.cn.daymark.ui.market

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlin.collections.first
import plan.jiyiho.cn.daymark.domain.TemplateCardRow
import plan.jiyiho.cn.daymark.domain.TemplateGroups

/**
 * Each field is Compose state, so readers recompose on edits.
 */
class TemplatePublishDraft {
  var title by mutableStateOf("")
  var groupKey by mutableStateOf(TemplateGroups.order.first())
  var layout by mutableStateOf("hero")
  var access by mutableStateOf("free")
  var trialDays by mutableStateOf("")
  var price by mutableStateOf("")
  var memberFree by mutableStateOf(false)
  var configJson by mutableStateOf("")
  var cardJson by mutableStateOf("")
  var cardHtml by mutableStateOf("")
  var card by mutableStateOf<List<TemplateCardRow>>(emptyList())
  var subscribeDays by mutableStateOf("")

  fun chooseLayout(value: String) {
    layout = value
    // Blank config stays blank; otherwise the chosen layout is written into the existing JSON.
    if (configJson.isNotBlank()) {
      configJson = withLayout(configJson, value)
    }
  }

  /**
   * Restores the same values as the field initializers; keep both in step.
   */
  fun reset() {
    title = ""
    groupKey = TemplateGroups.order.first()
    layout = "hero"
    access = "free"
    trialDays = ""
    price = ""
    memberFree = false
    configJson = ""
    cardJson = ""
    cardHtml = ""
    card = emptyList()
    subscribeDays = ""
  }
}
