/*
 * Renders a task screen as one padded vertical column: a gift card at the top, then two labelled
 * lists of task rows separated by divider lines. The only input that changes the output is
 * state.giftCardAdvanced, which picks the card's title, subtitle and switch position. Every task
 * title, meta line and done flag is a literal. Toggling the switch changes nothing locally: it
 * reports a string key through onToggleGiftCard, so the card flips only when the caller passes in
 * a state with the flag changed.
 */
package plan.jiyiho.cn.daymark.ui.activity

// A foreign design of the task screen (sample texts, DaymarkUiState, SurfaceList): it stays out of
// the build. Its TaskRow, TaskTexts and TaskDot moved into TasksScreen.kt.

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import plan.jiyiho.cn.daymark.ui.icons.DaymarkIcons
import plan.jiyiho.cn.daymark.ui.theme.LocalDaymark

@Composable
fun TasksScreen(
    state: DaymarkUiState,
    onToggleGiftCard: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = LocalDaymark.current
    // spacedBy(12.dp) puts the same gap between every direct child, so eyebrows, card and lists
    // need no spacers between them.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(colors.bg)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        GiftCard(
            advanced = state.giftCardAdvanced,
            onToggle = onToggleGiftCard,
        )

        Eyebrow("今日待办")
        SurfaceList {
            TaskRow(done = true) {
                // weight(1f) gives the texts the space left over inside the row's content scope.
                TaskTexts(title = "拜访「联合非营利组织」", meta = null, done = true, modifier = Modifier.weight(1f))
            }
            DividerLine()
            TaskRow(done = true) {
                TaskTexts(title = "完成季度预算复盘", meta = null, done = true, modifier = Modifier.weight(1f))
            }
            DividerLine()
            TaskRow(done = false) {
                TaskTexts(title = "回复临时通道支持申请", meta = null, done = false, modifier = Modifier.weight(1f))
            }
        }

        Eyebrow("日后提醒")
        SurfaceList {
            // Unlike the first list, these rows pass a meta string alongside the title.
            TaskRow(done = true) {
                TaskTexts(
                    title = "联系「Nata Foundation」",
                    meta = "3 天后 · 7 月 10 日 完成",
                    done = true,
                    modifier = Modifier.weight(1f),
                )
            }
            DividerLine()
            TaskRow(done = false) {
                TaskTexts(
                    title = "Donor Pro 价格方案复核",
                    meta = "本周五 17:00",
                    done = false,
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}

/**
 * Draws a 46 dp gift icon beside a two-line label and a switch. The switch sends "gift:adv" when
 * turned on and "gift:basic" when turned off. It never updates advanced itself.
 */
@Composable
private fun GiftCard(advanced: Boolean, onToggle: (String) -> Unit) {
    val colors = LocalDaymark.current
    SurfaceCard(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Gift box drawing
            Canvas(Modifier.size(46.dp)) {
                // u is one unit of a 46-unit grid, so every coordinate below is in grid units. At
                // density 2 the canvas is 92 px, u is 2 px and the body's left edge at 8u sits at
                // 16 px. minDimension keeps the drawing square if width and height ever differ.
                val u = size.minDimension / 46f
                // One stroke width scaled by u is shared by the paths and the two straight lines,
                // so every outline has the same weight at any size.
                val box = Stroke(width = 1.8f * u)
                // With no size given, drawRect fills the whole canvas with a 10% accent tint
                // behind the outline.
                drawRect(colors.accent.copy(alpha = 0.10f))
                val body = Path().apply {
                    // The body is the rectangle from (8,22) to (38,39). The lines below add a lid
                    // edge at y=27 and a ribbon down x=23.
                    moveTo(8f * u, 22f * u); lineTo(38f * u, 22f * u)
                    lineTo(38f * u, 39f * u); lineTo(8f * u, 39f * u); close()
                }
                drawPath(body, colors.accent, style = box)
                drawLine(colors.accent, Offset(8f * u, 27f * u), Offset(38f * u, 27f * u), strokeWidth = 1.8f * u)
                drawLine(colors.accent, Offset(23f * u, 22f * u), Offset(23f * u, 39f * u), strokeWidth = 1.8f * u)
                val left = Path().apply {
                    moveTo(23f * u, 22f * u); lineTo(17f * u, 16f * u)
                    // The rect is a radius-6 circle centred at (17,16). Because forceMoveTo is
                    // false, a straight segment joins (17,16) to the arc start at (11,16). The arc
                    // then sweeps 270° counterclockwise past the bottom and right to (17,10), and
                    // close() returns to the knot.
                    arcTo(rect = androidx.compose.ui.geometry.Rect(11f * u, 10f * u, 23f * u, 22f * u), startAngleDegrees = 180f, sweepAngleDegrees = -270f, forceMoveTo = false)
                    close()
                }
                drawPath(left, colors.accent, style = box)
                val right = Path().apply {
                    moveTo(23f * u, 22f * u); lineTo(29f * u, 16f * u)
                    // This starts at (35,16) and sweeps clockwise 270° to (29,10). close() then
                    // returns to the knot at (23,22).
                    arcTo(rect = androidx.compose.ui.geometry.Rect(23f * u, 10f * u, 35f * u, 22f * u), startAngleDegrees = 0f, sweepAngleDegrees = 270f, forceMoveTo = false)
                    close()
                }
                drawPath(right, colors.accent, style = box)
            }
            // weight(1f) lets the text column take the width between the fixed icon and the
            // switch, so long labels ellipsize rather than push the switch out.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = if (advanced) "Donor Pro 高级礼品卡" else "Donor Pro 基础礼品卡",
                    color = colors.ink0,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = if (advanced) "不限商家 / 20+ 增值服务" else "2 家渠道 / 3 项权益",
                    color = colors.ink2,
                    fontSize = 11.5.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Tier switch: 基础 / 高级.
            Switch(
                checked = advanced,
                onCheckedChange = { isAdvanced -> onToggle(if (isAdvanced) "gift:adv" else "gift:basic") },
            )
        }
    }
}
