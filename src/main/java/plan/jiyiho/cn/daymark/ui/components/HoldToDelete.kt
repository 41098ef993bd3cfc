package plan.jiyiho.cn.daymark.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import plan.jiyiho.cn.daymark.ui.rememberSoftTick
import plan.jiyiho.cn.daymark.ui.theme.LocalDaymark

/**
 * Deliberate, never-one-tap deletion.
 * The fill sweeps across the destructive button as the user holds it; releasing early
 * cancels. [onConfirm] fires only when a full [holdMillis] is held.
 */
@Composable
fun HoldToDelete(
    label: String,
    holdMillis: Long = 800,
    modifier: Modifier = Modifier,
    onConfirm: () -> Unit,
) {
    val c = LocalDaymark.current
    val tick = rememberSoftTick()    // tick on hold start
    val fill = remember { Animatable(0f) }
    var holding by remember { mutableStateOf(false) }
    val labelColor by animateColorAsState(if (holding) c.accent else c.ink2, label = "holdLabel")

    // Drive the fill from the hold state; a full hold confirms.
    LaunchedEffect(holding, holdMillis) {
        // Release snaps the fill back at once rather than animating it down.
        if (!holding) { fill.snapTo(0f); return@LaunchedEffect }
        val anim = launch { fill.animateTo(1f, tween(holdMillis.toInt(), easing = LinearEasing)) }
        // Timing comes from this delay, not from the animation, so confirmation waits exactly
        // holdMillis even if the fill is interrupted.
        delay(holdMillis)
        anim.cancel()       // stop the fill-animate coroutine before firing onConfirm
        // Changing the key does not cancel this coroutine until it suspends again, so onConfirm
        // below still runs. A finger still down after confirming does not restart the fill until a
        // new press.
        holding = false     // the fill resets via the !holding branch (snapTo 0)
        onConfirm()
    }

    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(46.dp)
            .background(Color.Transparent, CircleShape)
            .border(1.dp, c.lineStrong, CircleShape)
            .pointerInput(Unit) {
                detectTapGestures(
                    onPress = {
                        tick()              // soft tick on hold start
                        holding = true
                        tryAwaitRelease()   // early release cancels the hold
                        holding = false
                    },
                )
            },
        contentAlignment = Alignment.Center,
    ) {
        // The filling sweep (left→right).
        Box(
            Modifier
                .align(Alignment.CenterStart)
                .fillMaxWidth(fill.value)
                .fillMaxHeight()
                .background(c.accentSoft, CircleShape),
        )
        Text(
            label,
            color = labelColor,
            fontSize = 13.sp,
        )
    }
}
