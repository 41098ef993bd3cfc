/*
 * Two cubic-bezier easing curves for shared animations.
 */
package plan.jiyiho.cn.daymark.ui.theme

import androidx.compose.animation.core.CubicBezierEasing

val easeOut = CubicBezierEasing(0.16f, 1f, 0.3f, 1f)
val easeSettle = CubicBezierEasing(0.4f, 0f, 0.2f, 1f)
