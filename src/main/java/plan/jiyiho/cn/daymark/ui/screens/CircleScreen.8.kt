package plan.jiyiho.cn.daymark.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import plan.jiyiho.cn.daymark.domain.CirclePost
import plan.jiyiho.cn.daymark.ui.components.pressable
import plan.jiyiho.cn.daymark.ui.theme.DaymarkFonts
import plan.jiyiho.cn.daymark.ui.theme.LocalDaymark

// It draws the author's initial in a circle, then the author name, a title or body preview, and the comment count.
@Composable
private fun RailHotRow(post: CirclePost, onClick: () -> Unit) {
    val c = LocalDaymark.current
    // Remembered so the same interaction source survives recomposition.
    val interaction = remember { MutableInteractionSource() }
    // Padding comes after the clip and pressable, so the vertical padding lies inside the rounded,
    // pressable area.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .pressable(interaction, pressedScale = 0.99f, onClick = { onClick() })
                .padding(vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier.size(30.dp).clip(CircleShape).background(c.paper2),
            contentAlignment = Alignment.Center,
        ) {
            // An empty username leaves the circle empty.
            Text(
                post.author.username
                    .take(1),
                color = c.ink1,
                fontFamily = DaymarkFonts.display,
                fontSize = 13.sp,
            )
        }
        androidx.compose.foundation.layout
            .Spacer(Modifier.width(9.dp))
        // Weight takes the width left after the avatar and the count, so long names and previews
        // are ellipsized while the count stays visible at the end.
        Column(Modifier.weight(1f)) {
            Text(
                post.author.username,
                color = c.ink0,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Whitespace-only titles count as blank, so the body is shown instead. Newlines become
            // spaces so that with one line the text after a line break still shows before the
            // ellipsis, instead of being cut at the break.
            Text(
                (if (post.title.isNotBlank()) post.title else post.body).replace('\n', ' '),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                color = c.ink2,
                fontSize = 11.5.sp,
                modifier = Modifier.padding(top = 1.dp),
            )
        }
        Text(
            post.commentCount.toString(),
            color = c.ink3,
            fontFamily = DaymarkFonts.mono,
            fontSize = 10.5.sp,
            modifier = Modifier.padding(start = 8.dp),
        )
    }
}
