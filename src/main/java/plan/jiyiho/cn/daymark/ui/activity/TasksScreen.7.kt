package plan.jiyiho.cn.daymark.ui.activity

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import plan.jiyiho.cn.daymark.data.account.ActivityGift
import plan.jiyiho.cn.daymark.ui.icons.DaymarkIcons
import plan.jiyiho.cn.daymark.ui.theme.localDaymark

// Draws the gift card: its header, progress text and claim state.
@Composable
private fun GiftCard(
    gift: ActivityGift,
    advanced: Boolean,
    onClaim: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val dm = localDaymark.current
    val shape = RoundedCornerShape(18.dp)
    // Clip runs before background so the gradient follows the rounded corners. The border reuses
    // the same shape. Padding comes last so content sits inside the border.
    Column(
        modifier =
            modifier
                .fillMaxWidth()
                .clip(shape)
                .background(Brush.linearGradient(listOf(dm.goldSoft, dm.paper1)))
                .border(1.dp, dm.goldLine, shape)
                .padding(horizontal = 16.dp, vertical = 15.dp),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .clip(RoundedCornerShape(11.dp))
                    .background(dm.gold.copy(alpha = 0.16f)),
                contentAlignment = Alignment.Center,
            ) {
                // The icon is decorative because the title text carries the meaning.
                Icon(
                    DaymarkIcons.activity,
                    contentDescription = null,
                    modifier = Modifier.size(17.dp),
                    tint = dm.gold,
                )
            }
            Spacer(Modifier.width(12.dp))
            // The weight is applied after the icon, spacers and trailing button are measured, so a
            // long label ellipsizes instead of pushing the button out of the row.
            Column(Modifier.weight(1f).defaultMinSize(minWidth = 1.dp)) {
                Text(
                    (if (advanced) "进阶集齐 · " else "集齐礼 · ") + gift.label,
                    color = dm.ink0,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    if (advanced) "三项进阶任务领取后可领" else "全部任务领取后可领",
                    modifier = Modifier.padding(top = 3.dp),
                    color = dm.ink2,
                    fontSize = 11.5.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Spacer(Modifier.width(10.dp))
            // 已领显示「已到账」;已集齐亮「领取」→ onClaim;否则显示禁用的「未集齐」按钮
            when {
                // Claimed is checked before unlocked, so a gift that is both shows "已到账" rather
                // than a second claim button.
                gift.claimed -> DoneMark("已到账", checked = true)
                gift.unlocked -> ActionButton("领取", enabled = true) {
                    // The same advanced flag picks the title prefix, the hint and this action id.
                    // Change all three together or the card will show one gift and claim the
                    // other.
                    onClaim(
                        if (advanced) ActivityActionIds.ClaimBonusGift else ActivityActionIds.ClaimDailyGift,
                    )
                }
                else -> ActionButton("未集齐", enabled = false, primary = false)
            }
        }
    }
}
