package plan.jiyiho.cn.daymark.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import plan.jiyiho.cn.daymark.ui.FeedScope
import plan.jiyiho.cn.daymark.ui.components.FieldLabel
import plan.jiyiho.cn.daymark.ui.components.GhostButton
import plan.jiyiho.cn.daymark.ui.components.Hairline
import plan.jiyiho.cn.daymark.ui.components.InkButton
import plan.jiyiho.cn.daymark.ui.components.PaneGroup
import plan.jiyiho.cn.daymark.ui.components.PaneItem
import plan.jiyiho.cn.daymark.ui.theme.LocalDaymark

// Side pane of the circle screen: the feed scope and topic pickers, then the
// status text with the action buttons pinned to the bottom.
@Composable
private fun CircleAside(
    scope: FeedScope,
    onScopeChange: (FeedScope) -> Unit,
    tags: List<String>,
    selectedTag: String?,
    onTagChange: (String?) -> Unit,
    loadedCount: Int,
    onOpenProfile: () -> Unit,
    onCompose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = LocalDaymark.current
    Column(modifier = modifier.fillMaxHeight(), verticalArrangement = Arrangement.Top) {
        Spacer(Modifier.height(14.dp))

        FieldLabel("看哪一档")
        // The pane speaks in wire strings; a key that matches no FeedScope entry is ignored
        // instead of being passed on.
        PaneGroup(
            items = FeedScope.entries.map { PaneItem(it.wire, it.label) },
            selected = scope.wire,
            onSelect = { wire -> FeedScope.entries.firstOrNull { it.wire == wire }?.let(onScopeChange) },
        )

        // The topic picker is hidden entirely when no tags are known.
        if (tags.isNotEmpty()) {
            Spacer(Modifier.height(20.dp))
            FieldLabel("话题")
            // The pane keys the "all" entry with an empty string, so a null selection maps to it
            // and a blank key maps back to null. A blank tag in the list would therefore also
            // clear the filter.
            PaneGroup(
                items = listOf(PaneItem("", "全部")) + tags.map { PaneItem(it, "#$it") },
                selected = selectedTag ?: "",
                onSelect = { onTagChange(it.ifBlank { null }) },
            )
        }

        // Takes all leftover height so the status text and buttons sit at the bottom; this depends
        // on the column filling its height.
        Spacer(Modifier.weight(1f))

        Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top) {
            Hairline()
            Text(
                "已加载 " + loadedCount + " 条，话题只筛这些",
                color = colors.ink3,
                fontSize = 10.5.sp,
                lineHeight = 15.sp,
                modifier = Modifier.padding(top = 10.dp, bottom = 10.dp),
            )
            Row(
                modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Equal weights split the row evenly after the 8dp gap.
                GhostButton("我的", onOpenProfile, height = 42.dp, modifier = Modifier.weight(1f))
                InkButton("发一条", onCompose, height = 42.dp, modifier = Modifier.weight(1f))
            }
        }
    }
}
