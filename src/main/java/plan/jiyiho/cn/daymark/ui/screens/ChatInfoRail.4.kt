package plan.jiyiho.cn.daymark.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import plan.jiyiho.cn.daymark.domain.ChatMessage
import plan.jiyiho.cn.daymark.ui.ChatSearchState
import plan.jiyiho.cn.daymark.ui.theme.LocalDaymark
import plan.jiyiho.cn.daymark.ui.pressHaptic
import plan.jiyiho.cn.daymark.ui.rememberNow
import plan.jiyiho.cn.daymark.ui.components.Hairline
import plan.jiyiho.cn.daymark.ui.components.chatStamp
import plan.jiyiho.cn.daymark.ui.components.pressable

// Search body of the chat info rail: the search field, then a hint, a loading
// note, an empty/error note, or the list of matching messages.
@Composable
private fun RailSearchBody(
    state: ChatSearchState,
    onQueryChange: (String) -> Unit,
    onSelect: (Long) -> Unit,
) {
    val d = LocalDaymark.current
    // One time value is shared so every stamp in the list is relative to the same moment.
    val now = rememberNow()

    RailSearchField(state.query, onQueryChange)

    // Branch order sets precedence: an empty query always shows the hint, even if stale results or
    // an error remain in state.
    when {
        state.query.isEmpty() -> Text(
            "打几个字找这段会话里的消息。",
            color = d.ink3, fontSize = 12.sp,
            modifier = Modifier.padding(top = 16.dp),
        )
        // Checked before results, so earlier matches are hidden while a new search runs.
        state.loading -> Text(
            "在找…", color = d.ink3, fontSize = 12.sp,
            modifier = Modifier.padding(top = 16.dp),
        )
        // An error is shown only when there are no results; otherwise the no-match note quotes the
        // query.
        state.results.isEmpty() -> Text(
            state.error ?: "这段会话里没有「${state.query}」",
            color = d.ink3, fontSize = 12.sp,
            modifier = Modifier.padding(top = 16.dp),
        )
        else -> {
            Spacer(Modifier.height(10.dp))
            // This top rule plus the rule after every row leaves each match with a separator above
            // and below.
            Hairline()
            state.results.forEach { msg: ChatMessage ->
                val src = remember { MutableInteractionSource() }
                pressHaptic(src)
                Column(
                    Modifier
                        .fillMaxWidth()
                        .pressable(src, pressedScale = 0.995f) { onSelect(msg.id) }
                        .padding(vertical = 10.dp)
                ) {
                    Text(msg.preview, color = d.ink0, fontSize = 12.5.sp,
                        lineHeight = 19.sp, maxLines = 3,
                        overflow = TextOverflow.Ellipsis)
                    Text(
                        chatStamp(msg.createdAt, now),
                        color = d.ink3, fontSize = 10.sp,
                        modifier = Modifier.padding(top = 4.dp),
                    )
                }
                Hairline()
            }
        }
    }
}
