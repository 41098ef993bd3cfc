package plan.jiyiho.cn.daymark.ui.market

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import plan.jiyiho.cn.daymark.ui.components.pressable
import plan.jiyiho.cn.daymark.ui.icons.DaymarkIcons
import plan.jiyiho.cn.daymark.ui.rememberSoftTick
import plan.jiyiho.cn.daymark.ui.theme.LocalDaymark

@Composable
private fun PublishRow(showMyWorks: Boolean, onPublish: () -> Unit, onMyWorks: () -> Unit) {
    val colors = LocalDaymark.current
    val softTickPublish = rememberSoftTick()
    val softTickMyWorks = rememberSoftTick()
    // Each button gets its own interaction source and tick so pressing one never animates or
    // sounds the other.
    val publishSource = remember { MutableInteractionSource() }
    val myWorksSource = remember { MutableInteractionSource() }
    val shape = RoundedCornerShape(14.dp)
    // Clip comes before background so the fill follows the rounded corners; the border reuses the
    // same shape to match that outline.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 12.dp)
            .clip(shape)
            .background(colors.paper1)
            .border(1.dp, colors.lineStrong, shape)
            .heightIn(min = 44.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 gives this button all width left after "my works", so without that entry it
        // spans the whole bar. Pressable sits before padding, so the padding is part of the
        // tappable area.
        Row(
            modifier =
                Modifier
                    .weight(1f)
                    .pressable(publishSource, 0.98f, onClick = {
                        softTickPublish()
                        onPublish()
                    })
                    .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null description marks the icon as decorative; the text beside it labels the
            // button.
            Icon(
                DaymarkIcons.plus,
                null,
                modifier = Modifier.size(15.dp),
                tint = colors.accent,
            )
            Spacer(Modifier.width(8.dp))
            Text("免费发布模板", color = colors.ink0, fontSize = 12.5.sp)
        }
        // The divider and second button appear together, so no divider ever stands alone at the
        // edge.
        if (showMyWorks) {
            Box(
                modifier =
                    Modifier
                        .width(1.dp)
                        .height(16.dp)
                        .background(colors.line),
            )
            Row(
                modifier =
                    Modifier
                        .pressable(myWorksSource, 0.98f, onClick = {
                            softTickMyWorks()
                            onMyWorks()
                        })
                        .padding(start = 12.dp, top = 12.dp, end = 14.dp, bottom = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("我的作品", color = colors.ink0, fontSize = 12.5.sp)
                Spacer(Modifier.width(3.dp))
                Icon(DaymarkIcons.chevronRight, null, modifier = Modifier.size(13.dp), tint = colors.ink3)
            }
        }
    }
}
