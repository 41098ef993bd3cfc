package plan.jiyiho.cn.daymark.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import plan.jiyiho.cn.daymark.ui.components.ConfirmDialog
import plan.jiyiho.cn.daymark.ui.components.pressable
import plan.jiyiho.cn.daymark.ui.icons.DaymarkIcons
import plan.jiyiho.cn.daymark.ui.pressHaptic
import plan.jiyiho.cn.daymark.ui.theme.LocalDaymark

@Composable
private fun RailCloseButton(onClick: () -> Unit) {
    val colors = LocalDaymark.current
    // Remembered so the same source survives recomposition and is shared by the haptic hook and
    // the press modifier; a fresh one each pass would drop in-progress press state.
    val interactionSource = remember { MutableInteractionSource() }
    pressHaptic(interactionSource)
    // The clip comes before pressable, so anything pressable draws is confined to the 28dp circle.
    Box(
        modifier = Modifier.size(28.dp).clip(CircleShape).pressable(interactionSource, 0.9f, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(DaymarkIcons.close, "收起", modifier = Modifier.size(14.dp), tint = colors.ink2)
    }
}

@Composable
private fun RailBackButton(onClick: () -> Unit) {
    val colors = LocalDaymark.current
    // Same pairing as the close button: one remembered source feeds both haptics and pressable.
    val interactionSource = remember { MutableInteractionSource() }
    pressHaptic(interactionSource)
    Box(
        modifier = Modifier.size(28.dp).clip(CircleShape).pressable(interactionSource, 0.9f, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(DaymarkIcons.back, "返回", modifier = Modifier.size(15.dp), tint = colors.ink1)
    }
}

@Composable
private fun RailClearConfirm(onConfirm: () -> Unit, onDismiss: () -> Unit) {
    ConfirmDialog(
        title = "清空聊天记录？",
        message = "这段会话的消息会全部清掉，双方都看不到。",
        confirmText = "清空",
        onConfirm = onConfirm,
        onDismiss = onDismiss,
    )
}
