/*
 * Renders the moment at the given index as a rail card, and a click on it reports that moment to
 * onPickMoment.
 */
package plan.jiyiho.cn.daymark.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import plan.jiyiho.cn.daymark.domain.DaymarkEvent

@Composable
internal fun LazyItemScope.MomentItemContent(items: List<DaymarkEvent>, onPickMoment: (DaymarkEvent) -> Unit, index: Int) {
  val event = items[index]
  // Keyed on the callback and the event, so recomposition keeps the same lambda.
  val onClick = remember(onPickMoment, event) { {
    onPickMoment(event)
  } }
  MomentRailCard(event, onClick)
}
