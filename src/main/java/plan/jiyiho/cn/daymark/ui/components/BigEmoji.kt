package plan.jiyiho.cn.daymark.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.ranges.coerceIn
import plan.jiyiho.cn.daymark.ui.emoji.DaymarkEmoji
import plan.jiyiho.cn.daymark.ui.emoji.EmojiGlyph
import plan.jiyiho.cn.daymark.ui.rememberReducedMotion

/**
 * Renders a big emoji glyph. When [popIn] is true, the glyph starts at a
 * reduced scale+alpha on first composition and springs to full size, then
 * [onPopped] fires. With [popIn] = false it renders statically. Reduced
 * Motion keeps full scale and uses a short tween instead of the spring.
 */
@Composable
fun BigEmoji(
    glyph: String,
    modifier: Modifier = Modifier,
    size: Dp = 68.dp,
    popIn: Boolean = true,
    onPopped: () -> Unit = {},
) {
    val reducedMotion = rememberReducedMotion()
    // The animation starts at 0 only when popping in. Otherwise it starts at 1, so a static glyph
    // draws at full size with no animation.
    val progress = remember(glyph, popIn) { Animatable(if (popIn) 0f else 1f) }
    LaunchedEffect(progress) {
        // This is already 1 when popIn is false, so no animation runs.
        if (progress.value < 1f) {
            progress.animateTo(
                targetValue = 1f,
                animationSpec =
                    if (reducedMotion) tween(durationMillis = 140)
                    else spring(dampingRatio = 0.62f, stiffness = 460f),
            )
        }
        if (popIn) onPopped()
    }
    EmojiGlyph(
        glyph = glyph,
        size = size,
        modifier = modifier.graphicsLayer {
            // Reading the value inside graphicsLayer redraws each frame without recomposing.
            val p = progress.value
            // At p = 0 the scale is 0.55, and at p = 1 it is 1.0. The underdamped spring
            // overshoots past 1, so the glyph briefly grows beyond full size.
            val scale = if (reducedMotion) 1f else BigEmojiPopFrom + 0.45f * p
            scaleX = scale
            scaleY = scale
            // The value is clamped because spring overshoot would otherwise push alpha above 1.
            alpha = p.coerceIn(0f, 1f)
        },
    )
}

private const val BigEmojiPopFrom = 0.55f

// Emoji presentation selector (VS16)
private const val VariationSelector = 0xFE0F

/**
 * The single emoji codepoint (+ optional VS16) of [body], or null when the
 * body is anything else. Only a lone known glyph qualifies.
 */
fun singleDaymarkEmoji(body: String): String? {
    val trimmed = body.trim()
    if (trimmed.isEmpty()) return null
    // Emoji outside the BMP are surrogate pairs, so cpCount is 2.
    val cp = trimmed.codePointAt(0)
    val cpCount = Character.charCount(cp)
    val end =
        if (cpCount < trimmed.length && trimmed.codePointAt(cpCount) == VariationSelector) {
            cpCount + 1
        } else {
            cpCount
        }
    if (end != trimmed.length) return null // trailing text or another emoji
    if (DaymarkEmoji.of(cp) == null) return null // not a known Daymark emoji
    // The result is the trimmed text, keeping any VS16.
    return trimmed
}
