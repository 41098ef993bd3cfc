package plan.jiyiho.cn.daymark.ui.market

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import plan.jiyiho.cn.daymark.domain.MarketTemplate
import plan.jiyiho.cn.daymark.ui.rememberNow

@Composable
fun MarketTemplateGrid(
    items: List<MarketTemplate>,
    onOpenDetail: (Long) -> Unit,
    now: Long = rememberNow(),
    itemModifier: @Composable (Long) -> Modifier = { Modifier },
) {
    BoxWithConstraints {
        // Wider layouts get three columns, narrower ones two.
        val columns = if (maxWidth >= 480.dp) 3 else 2
        Column(
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Seven items at three columns give rows of 3, 3 and 1; an empty list draws no rows.
            items.chunked(columns).forEach { row ->
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    row.forEach { template ->
                        val templateItemModifier = itemModifier(template.id)
                        // Keyed on the callback and the template, so each card keeps the same
                        // click lambda across recompositions until either one changes.
                        val open = remember(onOpenDetail, template) { { onOpenDetail(template.id) } }
                        MarketCard(
                            template = template,
                            now = now,
                            onClick = open,
                            modifier = Modifier.weight(1f),
                            itemModifier = templateItemModifier,
                        )
                    }
                    // Fill a short last row so the cards keep the same width.
                    repeat(columns - row.size) {
                        Spacer(Modifier.weight(1f))
                    }
                }
            }
        }
    }
}
