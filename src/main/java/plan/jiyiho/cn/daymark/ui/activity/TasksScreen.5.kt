package plan.jiyiho.cn.daymark.ui.activity

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import plan.jiyiho.cn.daymark.ui.components.pressable
import plan.jiyiho.cn.daymark.ui.theme.DaymarkFonts
import plan.jiyiho.cn.daymark.ui.theme.LocalDaymarkColors

// Group-number dialog: a dimmed backdrop, a panel with the group title,
// the number with a copy button, and a close button.
// onTap runs on every button press, before the button's own action.
@Composable
private fun GroupNoDialog(no: String, onDismiss: () -> Unit, onTap: () -> Unit) {
    val colors = LocalDaymarkColors.current
    val clipboard = LocalClipboardManager.current
    // This flag is remembered without a key, so it stays set for as long as the dialog stays
    // composed, even if no changes. It starts false again each time the dialog is shown anew.
    var copied by remember { mutableStateOf(false) }
    val copyInteraction = remember { MutableInteractionSource() }
    val closeInteraction = remember { MutableInteractionSource() }

    // usePlatformDefaultWidth = false lets the backdrop Box fill the whole window rather than the
    // platform's default dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // Any tap on the backdrop that the card does not consume dismisses the dialog.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(colors.scrim.copy(alpha = 0.42f))
                .pointerInput(Unit) { detectTapGestures(onTap = { onDismiss() }) },
            contentAlignment = Alignment.Center,
        ) {
            // widthIn caps the card at 330dp before the 32dp side padding applies, so the visible
            // panel is at most 330 - 2*32 = 266dp wide. Background, border and the tap blocker
            // come after that padding, so taps in the 32dp side margins reach the backdrop and
            // dismiss.
            Column(
                modifier = Modifier
                    .widthIn(max = 330.dp)
                    .fillMaxWidth()
                    .padding(horizontal = 32.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(colors.paper1)
                    .border(1.dp, colors.lineStrong, RoundedCornerShape(16.dp))
                    .pointerInput(Unit) { detectTapGestures(onTap = {}) } // card taps don't dismiss
                    .padding(22.dp),
            ) {
                Text(
                    "官方群",
                    color = colors.ink0,
                    fontFamily = DaymarkFonts.display,
                    fontSize = 17.sp,
                    letterSpacing = 0.6.sp,
                )
                Spacer(Modifier.height(18.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        no,
                        color = colors.ink0,
                        fontFamily = DaymarkFonts.mono,
                        fontSize = 19.sp,
                        fontWeight = FontWeight.Medium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier
                            .weight(1f, fill = false)
                            .defaultMinSize(minWidth = 1.dp),
                    )
                    Spacer(Modifier.width(12.dp))
                    Text(
                        if (copied) "已复制" else "复制",
                        color = colors.accent,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Medium,
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .pressable(copyInteraction, 0.95f) {
                                // onTap runs before the copy, so it fires even if setText throws.
                                onTap()
                                clipboard.setText(AnnotatedString(no)) // setText takes AnnotatedString here
                                copied = true
                            }
                            .border(1.dp, colors.lineStrong, RoundedCornerShape(8.dp))
                            .padding(horizontal = 12.dp, vertical = 7.dp),
                    )
                }
                Spacer(Modifier.height(20.dp))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    Text(
                        "关闭",
                        color = colors.ink1,
                        fontSize = 12.sp,
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .pressable(closeInteraction, 0.95f) {
                                // onTap runs before onDismiss, while the dialog is still composed.
                                onTap()
                                onDismiss()
                            }
                            .padding(horizontal = 14.dp, vertical = 8.dp),
                    )
                }
            }
        }
    }
}
