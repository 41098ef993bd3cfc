/*
 * Draws the app's brand mark on a Canvas and stacks it in a centered column with the title, the
 * Latin name, a short divider and a slogan. Both composables read their colors from LocalDaymark.
 * The mark falls back to that palette when a color override is null, and the cover passes no
 * overrides.
 */
package plan.jiyiho.cn.daymark.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import plan.jiyiho.cn.daymark.ui.theme.DaymarkFonts
import plan.jiyiho.cn.daymark.ui.theme.LocalDaymark

/**
 * 品牌印记：左边一个实心圆点，右边一条圆头短线。
 *
 * [accentColor]/[lineColor] 可换；为 null 时分别用主题的 accent 与 ink0。
 */
@Composable
fun BrandMark(
    markSize: Dp,
    modifier: Modifier = Modifier,
    accentColor: Color? = null,
    lineColor: Color? = null,
) {
    val colors = LocalDaymark.current

    // The size is applied after the caller's modifier, so the canvas is requested as a square of
    // markSize.
    Canvas(modifier = modifier.size(markSize)) {
        // 在 120 宽的坐标系里画，按实际宽度缩放
        val unit = size.width / 120f
        // Only the width sets the scale, and the square canvas makes height match. Example: the
        // circle spans x 18..50, and the line's round caps, each half the 12-unit stroke, stretch
        // it to 56..102, leaving side margins of 18 units.
        val centerY = unit * 60f
        drawCircle(
            color = accentColor ?: colors.accent,
            radius = 16f * unit,
            center = Offset(34f * unit, centerY),
        )
        drawLine(
            color = lineColor ?: colors.ink0,
            start = Offset(62f * unit, centerY),
            end = Offset(96f * unit, centerY),
            strokeWidth = unit * 12f,
            cap = StrokeCap.Round,
        )
    }
}

/** 品牌封面：印记 + 标题 + 拉丁名 + 分隔线 + 标语。 */
@Composable
fun BrandCover(
    modifier: Modifier = Modifier,
    markSize: Dp = 64.dp,
    titleSize: TextUnit = 34.sp,
) {
    val colors = LocalDaymark.current
    Column(modifier = modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        // No colors are given here, so the mark uses the theme's accent and ink0.
        BrandMark(markSize = markSize)
        Text(
            text = "时迹",
            modifier = Modifier.padding(top = 20.dp),
            color = colors.ink0,
            fontSize = titleSize,
            fontFamily = DaymarkFonts.display,
            letterSpacing = 9.sp,
        )
        Text(
            text = "DAYMARK",
            modifier = Modifier.padding(top = 12.dp),
            color = colors.ink2,
            fontSize = 9.5.sp,
            letterSpacing = 5.4.sp,
        )
        // The top padding comes before background, so only the 34×1 dp area below it is painted as
        // the divider.
        Spacer(
            Modifier
                .padding(top = 22.dp)
                .width(34.dp)
                .height(1.dp)
                .background(colors.lineStrong)
        )
        Text(
            text = "时刻有迹",
            modifier = Modifier.padding(top = 18.dp),
            color = colors.ink1,
            fontSize = 14.sp,
            letterSpacing = 8.sp,
        )
    }
}
