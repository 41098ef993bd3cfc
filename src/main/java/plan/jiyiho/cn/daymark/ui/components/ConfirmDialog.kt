/*
 * Draws a modal confirmation card over a dimmed full-screen scrim, with an optional icon badge, a
 * title, a message, optional caller content and a cancel/confirm button pair. The dialog keeps no
 * visibility state of its own: it only calls onDismiss or onConfirm, and the caller decides
 * whether it stays shown. Dismissal can come from three paths: the system dismiss request, a tap
 * on the scrim, or the cancel button. Each of these checks busy or passes !busy to pressable.
 * While busy is true, the confirm label also switches to busyText.
 */
package plan.jiyiho.cn.daymark.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import plan.jiyiho.cn.daymark.ui.icons.DaymarkIcons
import plan.jiyiho.cn.daymark.ui.theme.DaymarkFonts
import plan.jiyiho.cn.daymark.ui.theme.LocalDaymark

/**
 * 全局统一的确认弹窗：取消 + 确认。
 * 视觉：半透明遮罩 + 居中卡片。
 *
 * @param message 弹窗正文（普通说明）
 * @param content 可插入任意自定义内容（多行、说明列表等）。设置后，[message]
 *                仍会渲染为首段文字，二者叠加。
 */
@Composable
fun ConfirmDialog(
    title: String,
    message: String,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    confirmText: String,
    cancelText: String = "取消",
    icon: ImageVector? = DaymarkIcons.trash,
    busy: Boolean = false,
    busyText: String = "处理中…",
    content: (@Composable ColumnScope.() -> Unit)? = null,
) {
    // Theme colours come from the LocalDaymark composition local, so a change to the provided
    // palette recomposes the dialog.
    val colors = LocalDaymark.current
    // Each button gets its own remembered interaction source, so their press interactions are
    // tracked apart and survive recomposition.
    val cancelSrc = remember { MutableInteractionSource() }
    val confirmSrc = remember { MutableInteractionSource() }
    // Turning off the platform default width and decor fitting lets the inner Box fill the whole
    // window, so the scrim covers edge to edge and the card width is set by the modifiers below.
    // The scrim's pointerInput is keyed on busy so the tap detector restarts with the current
    // value; with a fixed key it would keep the busy value from its first launch.
    Dialog(
        onDismissRequest = { if (!busy) onDismiss() },
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        // 全屏遮罩 + 居中卡片
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(colors.scrim.copy(alpha = 0.42f))
                .pointerInput(busy) { detectTapGestures(onTap = { if (!busy) onDismiss() }) },
            contentAlignment = Alignment.Center,
        ) {
            // Modifier order sets the size: widthIn caps the outer width at 344dp and fillMaxWidth
            // fills up to it, then the 32dp side padding is taken off. On a 400dp window the card
            // is 344 - 64 = 280dp, and on a 320dp window it is 256dp. The empty tap handler
            // consumes taps inside the card so they do not reach the scrim and dismiss. The last
            // padding sits inside the border.
            Column(
                modifier = Modifier
                    .widthIn(max = 344.dp)
                    .fillMaxWidth()
                    .padding(horizontal = 32.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(colors.paper1)
                    .border(1.dp, colors.lineStrong, RoundedCornerShape(16.dp))
                    .pointerInput(Unit) { detectTapGestures(onTap = { /* consume */ }) }
                    .padding(22.dp),
            ) {
                // 图标 + 标题
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // When icon is null, both the badge and its spacer are skipped. Because the
                    // default is the trash icon, a caller must pass null explicitly to show a
                    // title with no icon.
                    if (icon != null) {
                        Box(
                            modifier = Modifier
                                .size(38.dp)
                                .clip(RoundedCornerShape(11.dp))
                                .background(colors.accentSoft),
                            contentAlignment = Alignment.Center,
                        ) {
                            // A null contentDescription marks the icon as decorative, and the
                            // title text carries the meaning.
                            Icon(
                                imageVector = icon,
                                contentDescription = null,
                                tint = colors.accent,
                                modifier = Modifier.size(20.dp),
                            )
                        }
                        Spacer(Modifier.width(11.dp))
                    }
                    // No maxLines is set, so a long title wraps inside the row.
                    Text(
                        text = title,
                        color = colors.ink0,
                        fontFamily = DaymarkFonts.display,
                        fontSize = 17.sp,
                        letterSpacing = 0.6.sp,
                    )
                }
                // 正文
                Text(
                    text = message,
                    modifier = Modifier.padding(top = 14.dp),
                    color = colors.ink1,
                    fontSize = 12.5.sp,
                    lineHeight = 23.sp,
                )
                // 自定义内容（如详细说明）
                if (content != null) {
                    // The caller's content gets its own Column 8dp below the message, which is
                    // still drawn above it.
                    Column(
                        modifier = Modifier.padding(top = 8.dp),
                    ) {
                        // Because content is a ColumnScope receiver, the caller can use
                        // column-scoped modifiers such as weight or align against this Column.
                        content()
                    }
                }
                // 操作按钮：取消 + 确认
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 20.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.End,
                ) {
                    // 取消
                    Text(
                        text = cancelText,
                        color = colors.ink1,
                        fontSize = 13.sp,
                        modifier = Modifier
                            .clip(RoundedCornerShape(9.dp))
                            .border(1.dp, colors.lineStrong, RoundedCornerShape(9.dp))
                            .background(colors.paper1)
                            .pressable(cancelSrc, 0.95f, !busy) { onDismiss() }
                            .padding(horizontal = 18.dp, vertical = 9.dp),
                    )
                    // Arrangement.End pushes both buttons to the right, with this 10dp gap between
                    // cancel and confirm.
                    Spacer(Modifier.width(10.dp))
                    // 确认
                    Text(
                        text = if (busy) busyText else confirmText,
                        color = colors.accentInk,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium,
                        modifier = Modifier
                            .clip(RoundedCornerShape(9.dp))
                            .background(colors.accent)
                            .pressable(confirmSrc, 0.95f, !busy) { onConfirm() }
                            .padding(horizontal = 18.dp, vertical = 9.dp),
                    )
                }
            }
        }
    }
}
