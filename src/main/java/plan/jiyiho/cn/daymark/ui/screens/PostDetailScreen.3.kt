package plan.jiyiho.cn.daymark.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import plan.jiyiho.cn.daymark.domain.AccountUser
import plan.jiyiho.cn.daymark.domain.Gender
import plan.jiyiho.cn.daymark.ui.components.AccountBadges
import plan.jiyiho.cn.daymark.ui.components.Avatar
import plan.jiyiho.cn.daymark.ui.components.FollowPill
import plan.jiyiho.cn.daymark.ui.components.GenderMark
import plan.jiyiho.cn.daymark.ui.components.hasBadge
import plan.jiyiho.cn.daymark.ui.components.pressable
import plan.jiyiho.cn.daymark.ui.icons.DaymarkIcons
import plan.jiyiho.cn.daymark.ui.theme.DaymarkFonts
import plan.jiyiho.cn.daymark.ui.theme.localDaymark

// Masthead of the post detail screen: the author's avatar, name, badges and id, the follow
// control, and a footer row with the time label, pinned marker and read count.
@Composable
private fun DetailMasthead(
    item: AccountUser,
    timeLabel: String,
    currentUser: AccountUser?,
    viewCount: Int,
    pinned: Boolean,
    onOwnerClick: () -> Unit,
    onFollowClick: () -> Unit,
) {
    val d = localDaymark.current
    val shape = RoundedCornerShape(16.dp)
    // Clipping before the background keeps the gradient inside the rounded corners. The border
    // reuses the same shape so the two line up.
    Column(
        modifier = Modifier.fillMaxWidth().clip(shape)
            .background(Brush.linearGradient(listOf(d.goldSoft.copy(alpha = 0.32f), d.paper1)))
            .border(1.dp, d.goldLine, shape),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 13.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Avatar as its own click target
            val avatarSrc = remember { MutableInteractionSource() }
            // The avatar and the name row both call onOwnerClick. Each has its own interaction
            // source so only the pressed one scales.
            Box(Modifier.pressable(avatarSrc, pressedScale = 0.92f, onClick = { onOwnerClick() })) {
                Avatar(item.avatar, item.username, 42.dp, official = item.official)
            }

            Spacer(Modifier.width(11.dp))

            // Name block: name, gender mark and badges in one clickable row, the id below.
            Column(modifier = Modifier.weight(1f)) {
                val nameInteractionSource = remember { MutableInteractionSource() }
                // Padding comes after pressable, so the 2dp vertical padding is part of the
                // clickable area.
                Row(
                    modifier = Modifier.clip(CircleShape)
                        .pressable(nameInteractionSource, pressedScale = 0.97f, onClick = { onOwnerClick() })
                        .padding(vertical = 2.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        item.username, color = d.ink0, fontSize = 16.sp,
                        fontWeight = FontWeight.Medium, fontFamily = DaymarkFonts.display,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                    // The spacer sits inside the check so no stray gap is left when there is no
                    // gender mark.
                    if (item.gender != Gender.NONE) {
                        Spacer(Modifier.width(5.dp))
                        GenderMark(item.gender, size = 12.dp)
                    }
                    // As with the gender mark, the gap is only added when badges are drawn.
                    if (item.hasBadge) {
                        Spacer(Modifier.width(6.dp))
                        AccountBadges(account = item, size = 14.sp)
                    }
                }
                Spacer(Modifier.height(4.dp))
                Text(
                    "ID ${item.id}", color = d.ink2, fontSize = 9.5.sp,
                    fontFamily = DaymarkFonts.mono, maxLines = 1,
                )
            }

            // Follow CTA for non-owners on unlocked accounts
            if (currentUser != null && item.id != currentUser.id && !item.locked) {
                Spacer(Modifier.width(8.dp))
                FollowPill(following = item.following, onClick = onFollowClick)
            }
        }

        // Meta footer
        Row(
            modifier = Modifier.fillMaxWidth()
                .border(1.dp, d.goldLine.copy(alpha = 0.7f))
                .padding(horizontal = 14.dp, vertical = 7.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(DaymarkIcons.clock, null, Modifier.size(12.dp), tint = d.gold)
            Spacer(Modifier.width(6.dp))
            // Blank entries are dropped before joining, so the separator only appears when both
            // parts are present. For example, "3h" with pinned set gives "3h · 置顶", unpinned gives
            // "3h", and a blank time label with no pin gives empty text.
            Text(
                listOf(timeLabel, if (pinned) "置顶" else "").filter(String::isNotBlank).joinToString(" · "),
                color = d.gold, fontSize = 10.sp, maxLines = 1,
            )
            // The read count is hidden at zero. When shown, weight(1f) with end alignment pushes
            // it to the right edge of the footer.
            if (viewCount > 0) {
                Text(
                    "阅读 $viewCount", color = d.ink3, fontFamily = DaymarkFonts.mono,
                    fontSize = 10.sp, textAlign = TextAlign.End, modifier = Modifier.weight(1f),
                )
            }
        }
    }
}
