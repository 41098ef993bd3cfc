/*
 * Animated text pieces. ReadingValue gives each character its own AnimatedContent and slides each
 * column to its new character. MorphLabel swaps a whole label with a fade and a slight grow.
 * ReadingValue falls back to a plain single-line Text when rememberReducedMotion returns true.
 */
package plan.jiyiho.cn.daymark.ui.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import plan.jiyiho.cn.daymark.ui.rememberReducedMotion
import plan.jiyiho.cn.daymark.ui.theme.easeOut

/**
 * 计时大数：逐位显示，某一位变了就像翻牌一样滚到新数字——变大从下往上、变小从上往下；
 * 没变的位不动。位置按从右往左对齐，所以个位总和个位比。系统关闭动画时直接换字。
 */
@Composable
fun ReadingValue(text: String, style: TextStyle, modifier: Modifier = Modifier) {
    if (rememberReducedMotion()) {
        Text(text, modifier, style = style, maxLines = 1)
        return
    }
    Row(modifier) {
        // Keyed from the right, so "100" → "99" keeps the units and tens columns in place and
        // only the vanished hundreds column leaves.
        val width = text.length
        for (i in 0 until width) {
            val ch = text[i]
            // Example, "100" → "99": the columns keyed 3, 2, 1 become 2, 1. Key 3 leaves, and keys
            // 2 and 1 each animate '0' to '9'.
            key(width - i) {
                // The direction compares characters by code, so '0' → '9' counts as up. The new
                // digit enters from half its height below while the old one exits upward. clip =
                // false lets both draw outside the row during the move.
                AnimatedContent(
                    targetState = ch,
                    transitionSpec = {
                        val up = targetState > initialState
                        (slideInVertically(tween(260, easing = easeOut)) { h -> if (up) h / 2 else -h / 2 } +
                            fadeIn(tween(200))) togetherWith
                            (slideOutVertically(tween(220, easing = easeOut)) { h -> if (up) -h / 2 else h / 2 } +
                                fadeOut(tween(160))) using SizeTransform(clip = false)
                    },
                    label = "readingDigit",
                ) { c ->
                    Text(c.toString(), style = style, maxLines = 1)
                }
            }
        }
    }
}

/**
 * 换字时淡出旧字、淡入并轻微放大新字的标签，文字在给定宽度里居中。
 */
@Composable
fun MorphLabel(
    text: String,
    color: Color,
    fontSize: TextUnit,
    modifier: Modifier = Modifier,
    fontWeight: FontWeight? = null,
) {
    // The incoming text waits 40 ms, then fades in while growing from 0.94, as the old one fades
    // out over 120 ms. Centring keeps both copies aligned when their widths differ.
    AnimatedContent(
        targetState = text,
        modifier = modifier,
        contentAlignment = Alignment.Center,
        transitionSpec = {
            (fadeIn(tween(200, delayMillis = 40)) + scaleIn(tween(240, easing = easeOut), initialScale = 0.94f)) togetherWith
                fadeOut(tween(120))
        },
        label = "morphLabel",
    ) { value ->
        Text(
            value,
            color = color,
            fontSize = fontSize,
            fontWeight = fontWeight,
            textAlign = TextAlign.Center,
            maxLines = 1,
        )
    }
}
