package plan.jiyiho.cn.daymark.ui.activity

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import plan.jiyiho.cn.daymark.ui.pressHaptic
import plan.jiyiho.cn.daymark.ui.rememberTick
import plan.jiyiho.cn.daymark.ui.components.pressable
import plan.jiyiho.cn.daymark.ui.theme.LocalDaymark

/**
 * Fixed-height rounded button; an inactive one stays visible but dimmed and ignores taps.
 */
@Composable
private fun ActionButton(
    text: String,
    primary: Boolean,
    modifier: Modifier = Modifier,
    active: Boolean = true,
    onClick: () -> Unit = {},
) {
    val c = LocalDaymark.current
    val src = remember { MutableInteractionSource() }
    val tick = rememberTick()
    // Uses the same src as the pressable modifier below, so the haptic follows the presses that
    // trigger the click.
    pressHaptic(src, active)

    val shape = RoundedCornerShape(9.dp)
    val textColor = when {
        !active -> c.ink3
        primary -> c.accentInk
        else -> c.ink1
    }
    // An inactive primary loses its fill and, by the border rule, gains an outline, so it looks
    // like an inactive secondary.
    val bg = when {
        !active -> Color.Transparent
        primary -> c.accent
        else -> Color.Transparent
    }
    // Filled primary buttons have no outline; all others get a border.
    val border = if (primary && active) {
        Modifier
    } else {
        Modifier.border(1.dp, c.lineStrong, shape)
    }

    // clip comes before background so the fill is rounded; padding comes last so it sits inside
    // the press area.
    Box(
        modifier = modifier
            .height(30.dp)
            .defaultMinSize(minWidth = 62.dp)
            .graphicsLayer { alpha = if (active) 1f else 0.6f }
            .clip(shape)
            .background(bg)
            .then(border)
            .then(
                if (active) {
                    // tick runs before onClick, so it fires even if the handler throws.
                    Modifier.pressable(src, 0.95f, onClick = {
                        tick()
                        onClick()
                    })
                } else {
                    Modifier
                }
            )
            .padding(horizontal = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = textColor, fontSize = 12.sp, fontWeight = FontWeight.Medium, maxLines = 1)
    }
}
