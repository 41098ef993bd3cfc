/*
 * Wraps the View's haptic feedback in remembered callbacks: each public function picks a feedback
 * constant, preferring segment ticks on API 34 and above and falling back to the clock tick below,
 * and passes it to a private builder that caches one lambda per view and constant. pressHaptic
 * watches an InteractionSource and plays the soft tick when a press begins.
 */
package plan.jiyiho.cn.daymark.ui

import android.os.Build
import android.view.HapticFeedbackConstants
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalView

// 点按触感——给主要点按元素补 haptic 反馈

// rememberTick 轻敲（点按 / 列表点击的基线触感）
@Composable
fun rememberTick(): () -> Unit =
    rememberTickOf(if (Build.VERSION.SDK_INT >= 34) HapticFeedbackConstants.SEGMENT_TICK else HapticFeedbackConstants.CLOCK_TICK)

// 更轻的"软敲"
@Composable
fun rememberSoftTick(): () -> Unit =
    rememberTickOf(if (Build.VERSION.SDK_INT >= 34) HapticFeedbackConstants.SEGMENT_FREQUENT_TICK else HapticFeedbackConstants.CLOCK_TICK)

// 确认型反馈
@Composable
fun rememberConfirm(): () -> Unit =
    rememberTickOf(HapticFeedbackConstants.CONTEXT_CLICK)

// pressHaptic 按下即点按：订阅组件的 isPressed，按下沿触发一次软敲。
// 用于有 InteractionSource 的可点元素。
@Composable
fun pressHaptic(interactionSource: InteractionSource, enabled: Boolean = true) {
    val tick = rememberSoftTick()
    val pressed by interactionSource.collectIsPressedAsState()
    // Keyed on pressed, so the effect runs again only when the state flips; a release, or a press
    // while disabled, plays nothing.
    LaunchedEffect(pressed) {
        if (pressed && enabled) tick()
    }
}

@Composable
private fun rememberTickOf(feedbackConstant: Int): () -> Unit {
    val view = LocalView.current
    return remember(view, feedbackConstant) { { view.performHapticFeedback(feedbackConstant) } }
}
