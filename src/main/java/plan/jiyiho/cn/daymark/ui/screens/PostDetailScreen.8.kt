package plan.jiyiho.cn.daymark.ui.screens

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import plan.jiyiho.cn.daymark.ui.components.pressable
import plan.jiyiho.cn.daymark.ui.icons.DaymarkIcons
import plan.jiyiho.cn.daymark.ui.rememberSoftTick
import plan.jiyiho.cn.daymark.ui.theme.LocalDaymark

// A tinted icon and label. With holdMillis set, holding it fills the background
// for that long and then fires onClick; otherwise a plain press fires onClick.
@Composable
private fun ShareAction(
    vector: ImageVector,
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    isPremium: Boolean = false,
    holdMillis: Long? = null,
    onClick: () -> Unit,
) {
    val colors = LocalDaymark.current
    val interaction = remember { MutableInteractionSource() }
    val tick = rememberSoftTick()
    val shape = RoundedCornerShape(18.dp)
    val fillProgress = remember { Animatable(0f) }
    val fillHolding = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(false) }
    val animatedIconTint by animateColorAsState(
        targetValue = when {
            !enabled -> colors.ink3
            // Accent tint only shows while a hold is in progress.
            fillHolding.value -> colors.accent
            else -> colors.ink0
        },
        animationSpec = tween(durationMillis = 140),
        label = "shareActionTint",
    )
    // Restarts whenever holding flips. A release before the hold time cancels the pending delay,
    // so onClick never fires, and the false branch below empties the fill.
    LaunchedEffect(fillHolding.value, holdMillis) {
        // Without holdMillis this effect does nothing; the plain press modifier fires onClick
        // instead.
        val duration = holdMillis ?: return@LaunchedEffect
        if (!fillHolding.value) {
            fillProgress.snapTo(0f)
            return@LaunchedEffect
        }
        val animation = launch {
            fillProgress.animateTo(
                targetValue = 1f,
                animationSpec = tween(durationMillis = duration.toInt(), easing = LinearEasing),
            )
        }
        // The delay sets when onClick fires, not the animation finishing. Cancelling the animation
        // then stops it from overrunning.
        delay(duration)
        animation.cancel()
        // Clearing holding before onClick restarts this effect on the next recomposition, which
        // snaps the fill back to 0 for the next hold.
        fillHolding.value = false
        onClick()
    }
    val gestureModifier = if (holdMillis != null) {
        // Keyed on enabled so the detector restarts and reads the current value.
        Modifier.pointerInput(enabled) {
            detectTapGestures(
                onPress = {
                    if (enabled) {
                        tick()
                        fillHolding.value = true
                        // Returns on release or on gesture cancel. Either way holding goes false,
                        // which aborts the countdown above if it hasn't finished.
                        tryAwaitRelease()
                        fillHolding.value = false
                    }
                },
            )
        }
    } else {
        Modifier.pressable(
            interaction,
            pressedScale = 0.97f,
            enabled = enabled,
            onClick = onClick,
        )
    }
    Box(
        modifier = modifier
            .clip(shape)
            .background(colors.paper1)
            .border(1.dp, colors.line, shape)
            .then(gestureModifier),
    ) {
        // Drawn before the Column so the fill sits behind the icon and label. It rises from the
        // bottom in proportion to elapsed time: with holdMillis = 1000, it reaches half height
        // after 500 ms.
        if (holdMillis != null && fillProgress.value > 0f) {
            Box(modifier = Modifier.matchParentSize()) {
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .fillMaxHeight(fillProgress.value)
                        .background(colors.accentSoft),
                )
            }
        }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 4.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    imageVector = vector,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = animatedIconTint,
                )
                if (isPremium) {
                    Spacer(Modifier.width(3.dp))
                    Icon(
                        imageVector = DaymarkIcons.lock,
                        contentDescription = "会员权益",
                        modifier = Modifier.size(12.dp),
                        tint = colors.gold,
                    )
                }
            }
            Spacer(Modifier.height(8.dp))
            Text(
                text = text,
                color = animatedIconTint,
                fontSize = 12.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}
