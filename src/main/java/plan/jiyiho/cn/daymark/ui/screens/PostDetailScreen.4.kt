package plan.jiyiho.cn.daymark.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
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
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import plan.jiyiho.cn.daymark.ui.components.pressable
import plan.jiyiho.cn.daymark.ui.icons.DaymarkIcons
import plan.jiyiho.cn.daymark.ui.theme.DaymarkFonts
import plan.jiyiho.cn.daymark.ui.theme.LocalDaymark

// Action bar of a post: the like, comment and view counters shown in one row.
@Composable
private fun DetailActionBar(
    liked: Boolean,
    likeCount: Int,
    commentCount: Int,
    viewCount: Int,
    onLikeClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = LocalDaymark.current
    // The same shape feeds clip and border so the background and outline share rounded corners.
    val shape = RoundedCornerShape(14.dp)
    // Created once, so press state survives recomposition. Only the like cell gets a click
    // handler, so only it uses this source; any other cell made pressable would share its press
    // state.
    val source = remember { MutableInteractionSource() }
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(colors.paper1)
            .border(1.dp, colors.line, shape)
            .padding(vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // One counter cell; it is only pressable when a click handler is given.
        val stat: @Composable (Int, ImageVector, String, Boolean, (() -> Unit)?) -> Unit =
            { weight, icon, count, active, onClick ->
                Row(
                    modifier = Modifier
                        .weight(weight.toFloat())
                        .then(
                            if (onClick != null) {
                                Modifier.pressable(source, 0.94f, onClick = { onClick() })
                            } else {
                                // Without a handler the cell has no press feedback or click.
                                Modifier
                            }
                        ),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        imageVector = icon,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = if (active) colors.accent else colors.ink2,
                    )
                    Spacer(Modifier.width(7.dp))
                    Text(
                        text = count,
                        color = if (active) colors.accent else colors.ink2,
                        fontSize = 11.5.sp,
                        fontFamily = DaymarkFonts.mono,
                    )
                }
            }

        // Only the like cell can be active or clicked; its icon and tint follow liked.
        stat(
            1,
            if (liked) DaymarkIcons.heartFilled else DaymarkIcons.heart,
            likeCount.toString(),
            liked,
            { onLikeClick() },
        )
        // The divider has a fixed 1dp width outside the weights, so the cells share the remaining
        // space.
        Box(
            Modifier
                .width(1.dp)
                .height(18.dp)
                .background(colors.line)
        )
        // The comment count always shows, even at zero.
        stat(1, DaymarkIcons.comment, commentCount.toString(), false, null)
        // With zero or negative views, the eye cell and its divider are both left out, so the row
        // splits evenly between two cells.
        if (viewCount > 0) {
            Box(
                Modifier
                    .width(1.dp)
                    .height(18.dp)
                    .background(colors.line)
            )
            stat(1, DaymarkIcons.eye, viewCount.toString(), false, null)
        }
    }
}
