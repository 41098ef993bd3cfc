/*
 * Animates a float progress linearly up to full.
 */
package plan.jiyiho.cn.daymark.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween

/** 以线性速度在 [duration] 毫秒内填满进度。 */
internal suspend fun fillProgress(progress: Animatable<Float, AnimationVector1D>, duration: Long) {
    // Suspends until done; tween time is fixed, so starting from 0.5 with duration 1000 the
    // remaining half still takes 1000 ms.
    progress.animateTo(1f, tween(duration.toInt(), easing = LinearEasing))
}
