/*
 * Moves a dot to an x, y target, and the placed flag picks an instant jump or a spring.
 */
package plan.jiyiho.cn.daymark.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// the first placement snaps the dots into position; later changes animate them there
// with a spring
internal suspend fun animateDotsIntoPlace(
    scope: CoroutineScope, dotX: Animatable<Float, AnimationVector1D>, x: Float,
    dotY: Animatable<Float, AnimationVector1D>, y: Float, placed: MutableState<Boolean>,
) {
    if (placed.value) {
        // Each axis animates in its own launched coroutine, so the call returns without waiting
        // for the springs.
        scope.launch { dotX.animateTo(x, spring(dampingRatio = 0.9f, stiffness = 650f)) }
        scope.launch { dotY.animateTo(y, spring(dampingRatio = 0.9f, stiffness = 650f)) }
    } else {
        dotX.snapTo(x)
        dotY.snapTo(y)
        // Set after both snaps so later calls animate.
        placed.value = true
    }
}
