/*
 * Picks and paints the backdrop behind a chat thread from its ChatThreadPrefs. ChatBackground
 * switches on bgKind and hands off to one of three things: a flat paper tone, a member paper, or
 * an image laid over paper. The persimmon member paper is drawn on a Canvas through three private
 * helpers (twig, leaf, fruit), with every position and size given as a fraction of the view's
 * shorter side. It picks one of two mirrored layouts depending on whether the area is wide or
 * tall. Each color and alpha has a light and a dark value, chosen from LocalDaymark's isDark flag.
 */
package plan.jiyiho.cn.daymark.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import plan.jiyiho.cn.daymark.domain.ChatBgKind
import plan.jiyiho.cn.daymark.domain.ChatThreadPrefs
import plan.jiyiho.cn.daymark.ui.icons.DaymarkIcons
import plan.jiyiho.cn.daymark.ui.theme.DaymarkColors
import plan.jiyiho.cn.daymark.ui.theme.DaymarkFonts
import plan.jiyiho.cn.daymark.ui.theme.LocalDaymark

/** 纸面色带，按 bgValue 序号（0..3）取色。 */
private val LightPaperTones = listOf(
    Color(0xFFF3EFE6), Color(0xFFEFE6D3), Color(0xFFE6EAE4), Color(0xFFF1E2DA),
)
/**
 * Matches the light list index for index; both lists need four entries because paperTone clamps
 * the index to 0..3.
 */
private val DarkPaperTones = listOf(
    Color(0xFF141311), Color(0xFF1B1813), Color(0xFF161A18), Color(0xFF1A1513),
)

/**
 * Parses value as an index: blank or non-numeric text falls back to 0, and out-of-range numbers
 * are clamped, so "7" gives 3 and "-2" gives 0.
 */
fun paperTone(value: String, colors: DaymarkColors): Color {
    val i = value.toIntOrNull()?.coerceIn(0, 3) ?: 0
    return (if (colors.isDark) DarkPaperTones else LightPaperTones)[i]
}

/** 成员背景中柿子纸面的 key。 */
const val MEMBER_BG_PERSIMMON = "shizi"

/** 是否为成员背景中的柿子纸面。 */
fun isPersimmonBg(prefs: ChatThreadPrefs): Boolean =
    prefs.bgKind == ChatBgKind.MEMBER && prefs.bgValue == MEMBER_BG_PERSIMMON

/**
 * 聊天对话框背景：
 * - PAPER：按 bgValue 取纸面纯色。
 * - MEMBER：`shizi` 绘制柿子纸面，其余绘制通用成员纸面。
 * - CUSTOM / SHARE：纸面底上铺图片，bgLocal 非空时优先，否则用 bgUrl。
 */
@Composable
fun ChatBackground(prefs: ChatThreadPrefs, modifier: Modifier = Modifier) {
    val colors = LocalDaymark.current
    when (prefs.bgKind) {
        ChatBgKind.PAPER -> Box(modifier.background(paperTone(prefs.bgValue, colors)))
        // Only the value "shizi" gets the persimmon art, always at full (non-compact) size; any
        // other member value gets the crown paper.
        ChatBgKind.MEMBER -> if (isPersimmonBg(prefs)) PersimmonPaper(modifier) else MemberPaper(modifier)
        // 本地背景优先；为空时用 url。
        ChatBgKind.CUSTOM, ChatBgKind.SHARE -> Box(modifier.background(colors.paper0)) {
            // ifBlank also treats a whitespace-only bgLocal as empty, so it falls back to bgUrl.
            val src = prefs.bgLocal.ifBlank { prefs.bgUrl }
            // When both sources are blank, only the paper0 fill shows; ContentScale.Crop makes the
            // image cover the whole box.
            if (src.isNotBlank()) ChatImage(src, null, Modifier.fillMaxSize(), ContentScale.Crop, 1440)
        }
    }
}

@Composable
fun MemberPaper(modifier: Modifier = Modifier) {
    val colors = LocalDaymark.current
    val paper = if (colors.isDark) listOf(Color(0xFF2A2318), Color(0xFF241E15), Color(0xFF1D1812)) else listOf(Color(0xFFF7EFDD), Color(0xFFF1E3C5), Color(0xFFE9D5AE))
    Box(modifier.background(Brush.verticalGradient(paper))) {
        // CenterEnd puts the crown's right edge on the box's right edge, and the 34dp offset
        // pushes it further out, so part of the 220dp icon lies beyond the box; the alpha is
        // slightly higher in dark mode.
        Icon(
            DaymarkIcons.crown,
            null,
            Modifier.align(Alignment.CenterEnd).offset(x = 34.dp).size(220.dp),
            tint = colors.gold.copy(alpha = if (colors.isDark) 0.11f else 0.075f),
        )
    }
}

/**
 * 成员背景 `shizi`：在画布上绘制细枝、叶片与柿子；非 compact 时另绘右缘竖排字与左下印章。
 * 颜色与透明度随 light/dark 切换。
 */
@Composable
fun PersimmonPaper(modifier: Modifier = Modifier, compact: Boolean = false) {
    val colors = LocalDaymark.current
    val dark = colors.isDark
    val paper = if (dark) {
        listOf(Color(0xFF241D18), Color(0xFF2E241C))
    } else {
        listOf(Color(0xFFF8F1E4), Color(0xFFF3E7D6))
    }
    val twig = if (dark) Color(0xFF9B836A) else Color(0xFF6E5A44)
    val leaf = if (dark) Color(0xFF6B7A55) else Color(0xFF607249)
    val unripe = if (dark) Color(0xFFA95131) else Color(0xFFC45C31)
    val ripe = if (dark) Color(0xFFC96E43) else Color(0xFFEFA468)
    // Used only for the vertical text and the seal, not for the canvas art.
    val theme = if (dark) Color(0xFFD8B25C) else Color(0xFFB8452F)

    Box(modifier.background(Brush.verticalGradient(paper))) {
        Canvas(Modifier.fillMaxSize()) {
            val w = size.width
            val h = size.height
            // Every offset and size below is a multiple of m, so the art keeps its proportions at
            // any aspect ratio; points near the right or bottom are measured back from w or h.
            val m = minOf(w, h)
            // The compact variant uses a stroke roughly half as thick, for the same branch
            // geometry.
            val stroke = if (compact) 1.1.dp.toPx() else 2.1.dp.toPx()
            // Counts as landscape only when the width exceeds the height by more than 15%:
            // 1000x800 gives 920 < 1000, so landscape; 900x800 uses the portrait layout.
            if (w > h * 1.15f) {
                // 横向屏：右上与左下各出一枝。
                drawTwig(this, twig, dark, stroke, w + m * 0.03f, m * 0.12f, w - m * 0.09f, m * 0.11f, w - m * 0.21f, -m * 0.01f)
                drawLeaf(this, leaf, dark, w - m * 0.09f, m * 0.13f, m * 0.10f, m * 0.045f, -28f)
                drawLeaf(this, leaf, dark, w - m * 0.16f, m * 0.08f, m * 0.09f, m * 0.04f, 24f)
                // Fruits are drawn after the leaves, so they paint on top of them where they
                // overlap.
                drawFruit(this, unripe, dark, ripe, twig, stroke, leaf, w - m * 0.075f, m * 0.09f, m * 0.036f, 8f)
                drawFruit(this, unripe, dark, ripe, twig, stroke, leaf, w - m * 0.155f, m * 0.035f, m * 0.024f, -12f)

                // Starts at x = -0.03m, off the left edge, and rises toward the center, mirroring
                // the upper-right branch.
                drawTwig(this, twig, dark, stroke, -m * 0.03f, h - m * 0.08f, m * 0.07f, h - m * 0.12f, m * 0.19f, h - m * 0.26f)
                drawLeaf(this, leaf, dark, m * 0.08f, h - m * 0.10f, m * 0.10f, m * 0.045f, 28f)
                drawLeaf(this, leaf, dark, m * 0.15f, h - m * 0.17f, m * 0.09f, m * 0.04f, -24f)
                drawFruit(this, unripe, dark, ripe, twig, stroke, leaf, m * 0.11f, h - m * 0.075f, m * 0.042f, -8f)
                drawFruit(this, unripe, dark, ripe, twig, stroke, leaf, m * 0.20f, h - m * 0.21f, m * 0.028f, 12f)
            } else {
                // 竖向屏：左上与右下各出一枝。
                drawTwig(this, twig, dark, stroke, -m * 0.04f, m * 0.22f, m * 0.16f, m * 0.18f, m * 0.25f, m * 0.02f)
                drawLeaf(this, leaf, dark, m * 0.13f, m * 0.18f, m * 0.11f, m * 0.05f, -30f)
                drawLeaf(this, leaf, dark, m * 0.21f, m * 0.12f, m * 0.10f, m * 0.045f, 24f)
                drawFruit(this, unripe, dark, ripe, twig, stroke, leaf, m * 0.235f, m * 0.11f, m * 0.052f, 8f)
                drawFruit(this, unripe, dark, ripe, twig, stroke, leaf, m * 0.075f, m * 0.07f, m * 0.034f, -12f)

                // Starts at w + 0.04m, past the right edge, near the bottom.
                drawTwig(this, twig, dark, stroke, w + m * 0.04f, h - m * 0.16f, w - m * 0.14f, h - m * 0.19f, w - m * 0.27f, h - m * 0.34f)
                drawLeaf(this, leaf, dark, w - m * 0.13f, h - m * 0.18f, m * 0.11f, m * 0.05f, 28f)
                drawLeaf(this, leaf, dark, w - m * 0.22f, h - m * 0.27f, m * 0.10f, m * 0.045f, -24f)
                drawFruit(this, unripe, dark, ripe, twig, stroke, leaf, w - m * 0.09f, h - m * 0.14f, m * 0.062f, -8f)
                drawFruit(this, unripe, dark, ripe, twig, stroke, leaf, w - m * 0.25f, h - m * 0.29f, m * 0.04f, 12f)
            }
        }

        // 非 compact 时绘制右缘竖排字与左下印章。
        if (!compact) {
            // Stacks the four characters one per Text, spaced 5dp apart and inset 10dp from the
            // right edge, at a faint alpha.
            Column(
                Modifier.align(Alignment.CenterEnd).offset(x = (-10).dp).padding(vertical = 20.dp),
                verticalArrangement = Arrangement.spacedBy(5.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                "柿柿如意".forEach { ch ->
                    Text(
                        ch.toString(),
                        color = theme.copy(alpha = if (dark) 0.12f else 0.14f),
                        fontSize = 21.sp,
                        fontFamily = DaymarkFonts.display,
                    )
                }
            }

            // A 26dp rounded square; clip and border share the same 6dp shape so the outline
            // follows the clipped corners.
            Box(
                Modifier.align(Alignment.BottomStart).padding(start = 22.dp, bottom = 96.dp)
                    .size(26.dp).clip(RoundedCornerShape(6.dp))
                    .border(1.5.dp, theme.copy(alpha = if (dark) 0.28f else 0.34f), RoundedCornerShape(6.dp)),
                contentAlignment = Alignment.Center,
            ) {
                Text("柿", color = theme.copy(alpha = if (dark) 0.36f else 0.42f), fontSize = 14.sp, fontFamily = DaymarkFonts.display)
            }
        }
    }
}

/**
 * Strokes one quadratic Bezier from (x1, y1) to (x2, y2); the curve bends toward (cx, cy) but does
 * not pass through it, and the path is outlined, not filled.
 */
private fun drawTwig(
    scope: DrawScope,
    color: Color,
    dark: Boolean,
    strokeWidth: Float,
    x1: Float,
    y1: Float,
    cx: Float,
    cy: Float,
    x2: Float,
    y2: Float,
) {
    val p = Path()
    p.moveTo(x1, y1)
    p.quadraticBezierTo(cx, cy, x2, y2)
    scope.drawPath(p, color.copy(alpha = if (dark) 0.34f else 0.50f), style = Stroke(width = strokeWidth))
}

/**
 * (x, y) is the leaf's center and w, h its full width and height, so topLeft is the center minus
 * half the size.
 */
private fun drawLeaf(
    scope: DrawScope,
    color: Color,
    dark: Boolean,
    x: Float,
    y: Float,
    w: Float,
    h: Float,
    degrees: Float,
) {
    val c = Offset(x, y)
    // The rotation pivots on the leaf's own center (x, y), so the oval tilts in place by `degrees`.
    scope.withTransform({ rotate(degrees, c) }) {
        drawOval(color.copy(alpha = if (dark) 0.42f else 0.60f), topLeft = Offset(x - w / 2f, y - h / 2f), size = Size(w, h))
    }
}

/**
 * Paints in layers, each over the last: a body circle of radius r, a blush circle of 0.76r shifted
 * up-left, a pale highlight oval, a calyx, then the stem. With r = 10 the blush has radius 7.6 and
 * is centered at (x - 1.2, y - 0.8).
 */
private fun drawFruit(
    scope: DrawScope,
    fruitColor: Color,
    dark: Boolean,
    blushColor: Color,
    stemColor: Color,
    strokeWidth: Float,
    leafColor: Color,
    x: Float,
    y: Float,
    r: Float,
    degrees: Float,
) {
    scope.drawCircle(fruitColor.copy(alpha = if (dark) 0.62f else 0.72f), r, Offset(x, y))
    scope.drawCircle(blushColor.copy(alpha = if (dark) 0.50f else 0.62f), r * 0.76f, Offset(x - r * 0.12f, y - r * 0.08f))
    scope.drawOval(
        Color(0xFFFFF3DF).copy(alpha = if (dark) 0.08f else 0.26f),
        topLeft = Offset(x - r * 0.52f, y - r * 0.42f),
        size = Size(r * 0.42f, r * 0.62f),
    )
    // This is the calyx oval's own center: its top at y - 1.12r plus half its 0.34r height gives y
    // - 0.95r. With r = 10 the oval spans y - 11.2 to y - 7.8.
    val c = Offset(x, y - r * 0.95f)
    // The calyx tilts about its own center at the top of the fruit, while the body, blush and stem
    // are not rotated.
    scope.withTransform({ rotate(degrees, c) }) {
        drawOval(
            leafColor.copy(alpha = if (dark) 0.60f else 0.80f),
            topLeft = Offset(x - r * 0.52f, y - r * 1.12f),
            size = Size(r * 1.04f, r * 0.34f),
        )
    }
    // Drawn last, so the stem sits over the calyx; it runs from just above the calyx, leaning
    // 0.12r to the right, at 80% of the twig stroke width.
    scope.drawLine(
        stemColor.copy(alpha = if (dark) 0.50f else 0.68f),
        start = Offset(x, y - r * 0.96f),
        end = Offset(x + r * 0.12f, y - r * 1.50f),
        strokeWidth = strokeWidth * 0.8f,
    )
}
