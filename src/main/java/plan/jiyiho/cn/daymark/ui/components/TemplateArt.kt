/*
 * Draws a small thumbnail of a template layout on a Canvas, using sample readings rather than a
 * real event. TemplateArt looks up the sample reading and title for previewId and picks how strong
 * the accent is. On each draw it builds an ArtPen for the frame and sends it to one layout method.
 * ArtPen measures everything in design units: u is the canvas height divided by 52, so each
 * offset, bar and text size is a unit count times u. Text is measured through one shared
 * TextMeasurer, and placeholder lines are drawn as pill-shaped rounded rects.
 */
package plan.jiyiho.cn.daymark.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import plan.jiyiho.cn.daymark.domain.TemplateCardRow

/** Design height of the art; every measure below is in these units and scaled to the real height. */
private const val ArtUnits = 52f

/** Fixed sample progress for the ring glyph. */
private const val SampleProgress = 0.62f

/**
 * 模板的缩略版式图：按 [layout] 画出该版式的骨架——标题与日期画成细条，大数用样例读数和模板字体
 * 真写出来；自定义版式按 [card] 逐行画。读数取自 [TemplatePreviewSample]（[previewId] 决定用哪个样例）。
 *
 * [compact] 用于很小的格子：省掉日期条、加大数字。[selected] 时强调色用全色，否则减淡。
 */
@Composable
fun TemplateArt(
    layout: TemplateLayout,
    tone: TemplateTone,
    font: FontFamily,
    compact: Boolean = false,
    modifier: Modifier = Modifier,
    card: List<TemplateCardRow> = emptyList(),
    selected: Boolean = false,
    previewId: String? = null,
) {
    // The measurer is remembered across recompositions and handed to each frame's ArtPen, so text
    // layouts are not rebuilt from a new measurer on every draw.
    val measurer = rememberTextMeasurer()
    // The reading and the title are recomputed only when previewId changes; a null id is passed on
    // as an empty string.
    val read = remember(previewId) { TemplatePreviewSample.readFor(previewId ?: "") }
    val title = remember(previewId) { TemplatePreviewSample.titleFor(previewId ?: "") }
    // When not selected, the accent alpha is scaled by 0.6, so an opaque accent becomes alpha 0.6
    // and one already at alpha 0.5 becomes 0.3.
    val mark = if (selected) tone.accent else tone.accent.copy(alpha = tone.accent.alpha * 0.6f)
    Canvas(modifier) {
        // Nothing to scale against before the first real layout.
        if (size.width <= 0f || size.height <= 0f) return@Canvas
        // One unit is height / 52. For example, a 104 px tall canvas gives u = 2, so the title bar
        // at 3 units sits 6 px from the top.
        val art = ArtPen(this, measurer, tone, mark, font, size.height / ArtUnits)
        // CUSTOM with no card rows falls through to the else branch with poster and barUnder both
        // false, so it draws exactly like HERO.
        when {
            layout == TemplateLayout.CUSTOM && card.isNotEmpty() -> art.rows(card, read, title, compact)
            layout == TemplateLayout.RING -> art.ring(read.primary, compact)
            layout == TemplateLayout.SPLIT -> art.split(read.primary, compact)
            else -> art.hero(
                read.primary,
                compact,
                poster = layout == TemplateLayout.POSTER,
                barUnder = layout == TemplateLayout.STACK,
            )
        }
    }
}

/** Drawing helpers for one frame of [TemplateArt]; [u] is one design unit in px. */
private class ArtPen(
    val scope: DrawScope,
    val measurer: TextMeasurer,
    val tone: TemplateTone,
    val mark: Color,
    val font: FontFamily,
    val u: Float,
) {
    /**
     * Both getters read the scope size on every access, so they always match the frame being
     * drawn.
     */
    val w get() = scope.size.width
    val h get() = scope.size.height

    /**
     * A negative width is clamped to zero so that shrunken computed widths draw nothing. A corner
     * radius of half the height gives the bar round ends.
     */
    fun bar(x: Float, y: Float, width: Float, height: Float, color: Color) {
        scope.drawRoundRect(color, Offset(x, y), Size(width.coerceAtLeast(0f), height), CornerRadius(height / 2f))
    }

    /**
     * Draws [text] with its top at [y]; [align] 0 = start, 0.5 = centre, 1 = end within [maxWidth]
     * starting at [x]. Returns the drawn height.
     */
    fun text(
        text: String, x: Float, y: Float, sizeUnits: Float, color: Color, maxWidth: Float,
        align: Float = 0f, bold: Boolean = false, family: FontFamily = font,
    ): Float {
        // Returning zero height for empty text or no room lets callers that stack by the returned
        // height add no offset.
        if (text.isEmpty() || maxWidth <= 0f) return 0f
        // The font size and letter spacing both come from sizeUnits × u, converted through the
        // scope's density. The tracking is a 3% tightening of the size.
        val style = TextStyle(
            color = color,
            fontSize = with(scope) { (sizeUnits * u).toSp() },
            fontFamily = family,
            fontWeight = if (bold) FontWeight.SemiBold else FontWeight.Normal,
            letterSpacing = with(scope) { (sizeUnits * u * -0.03f).toSp() },
        )
        // Text is laid out on a single line and ellipsized to maxWidth. The width is floored at 1
        // px, so a sub-pixel width still yields valid constraints.
        val layout = measurer.measure(
            text, style, overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1,
            constraints = Constraints(maxWidth = maxWidth.toInt().coerceAtLeast(1)),
        )
        // align spreads the free space. With maxWidth 100, a text width of 60 and align 0.5, the
        // text starts at x + 20; with align 1 it starts at x + 40.
        val left = x + (maxWidth - layout.size.width) * align
        scope.drawText(layout, topLeft = Offset(left, y))
        return layout.size.height.toFloat()
    }

    /** Hero, stack and poster: title bar, big number, optional accent bar, date bar. */
    fun hero(primary: String, compact: Boolean, poster: Boolean, barUnder: Boolean) {
        // The title bar sits 3 units from the top. Poster makes it wider (62% of the width instead
        // of 46%) and thicker (5 units instead of 4).
        bar(0f, 3 * u, w * (if (poster) 0.62f else 0.46f), (if (poster) 5f else 4f) * u, tone.ink.copy(alpha = 0.78f))
        // A short muted bar pinned to the top-right corner, 9 units wide.
        bar(w - 9 * u, 3.5f * u, 9 * u, 3 * u, tone.muted.copy(alpha = 0.7f))
        // Compact sizes are larger, not smaller, because compact drops the date bar and gives its
        // room to the number.
        val size = when {
            poster -> if (compact) 30f else 27f
            else -> if (compact) 27f else 24f
        }
        val numTop = 10 * u
        // Poster right-aligns the number across the full width; the other hero variants start it
        // at the left edge.
        val numH = text(primary, 0f, numTop, size, tone.ink, w, align = if (poster) 1f else 0f)
        // y follows the measured bottom of the number, so the accent and date bars sit under the
        // real text height rather than a fixed offset.
        var y = numTop + numH
        if (barUnder) {
            bar(0f, y + 1 * u, 10 * u, 2 * u, mark)
            y += 4 * u
        }
        // The date bar's top is clamped to h − 3u. Since the bar is 3 units tall, its bottom never
        // goes past the canvas edge even when a tall number pushes y down.
        if (!compact) bar(0f, (y + 3 * u).coerceAtMost(h - 3 * u), w * 0.56f, 3 * u, tone.muted.copy(alpha = 0.6f))
    }

    /** Ring: title and date bars left, a progress ring with the number right. */
    fun ring(primary: String, compact: Boolean) {
        // The diameter is the height minus 4 units of margin, capped at 55% of the width. For w =
        // 200, h = 52 and u = 1: d = min(48, 110) = 48, and cx = 200 − 24 − 1 = 175.
        val d = (h - 4 * u).coerceAtMost(w * 0.55f)
        val cx = w - d / 2f - u
        val cy = h / 2f
        // The title and date bars are sized as fractions of the space left of the ring (cx − d/2),
        // so they never run under it.
        bar(0f, cy - 8 * u, (cx - d / 2f) * 0.8f, 4 * u, tone.ink.copy(alpha = 0.78f))
        if (!compact) bar(0f, cy + 2 * u, (cx - d / 2f) * 0.62f, 3 * u, tone.muted.copy(alpha = 0.6f))
        val stroke = (1.6f * u).coerceAtLeast(1f)
        // The arc's box is inset by half the stroke on each side, so the stroke is drawn inside
        // the d × d square.
        val topLeft = Offset(cx - d / 2f + stroke / 2f, cy - d / 2f + stroke / 2f)
        val box = Size(d - stroke, d - stroke)
        scope.drawArc(tone.line, 0f, 360f, false, topLeft, box, style = Stroke(stroke))
        // The arc starts at 12 o'clock (−90°) and sweeps 0.62 × 360 = 223.2° with round caps, over
        // a full-circle track.
        scope.drawArc(mark, -90f, SampleProgress * 360f, false, topLeft, box, style = Stroke(stroke, cap = StrokeCap.Round))
        // The number size is 34% of the diameter in units; a 48-unit ring gives about 16.3 units.
        val size = d / u * 0.34f
        // The height is measured with only size and font applied, and is used to centre the number
        // vertically on cy.
        val numH = measureHeight(primary, size)
        text(primary, cx - d / 2f, cy - numH / 2f, size, tone.ink, d, align = 0.5f)
    }

    /** Split: title and date bars left, a divider, the number right. */
    fun split(primary: String, compact: Boolean) {
        // The canvas is split at half its width; the bars fill fractions of the left half.
        val mid = w * 0.5f
        bar(0f, h / 2f - 7 * u, mid * 0.78f, 4 * u, tone.ink.copy(alpha = 0.78f))
        if (!compact) bar(0f, h / 2f + 2 * u, mid * 0.6f, 3 * u, tone.muted.copy(alpha = 0.6f))
        // A vertical divider 28 units tall, centred on the middle line, at least 1 px wide.
        scope.drawRect(tone.line, Offset(mid, h / 2f - 14 * u), Size((0.8f * u).coerceAtLeast(1f), 28 * u))
        val size = if (compact) 24f else 22f
        val numH = measureHeight(primary, size)
        // The number is right-aligned in the right half, after a 3-unit gap from the divider.
        text(primary, mid + 3 * u, h / 2f - numH / 2f, size, tone.ink, w - mid - 3 * u, align = 1f)
    }

    /** Custom card rows, sharing the height evenly like the widget renderer does. */
    fun rows(card: List<TemplateCardRow>, read: TemplatePreviewSample.PreviewRead, title: String, compact: Boolean) {
        // The height is divided evenly among the rows after the gaps. For h = 52u and three rows,
        // rowH = (52 − 3) / 3 ≈ 16.33 units. The dispatch in TemplateArt only calls this with a
        // non-empty card, which keeps card.size out of the divisor's zero case.
        val gap = 1.5f * u
        val rowH = (h - gap * (card.size - 1)) / card.size
        var y = 0f
        for (row in card) {
            // An unrecognised alignment string draws at the start.
            val align = when (row.a) {
                "center" -> 0.5f
                "end" -> 1f
                else -> 0f
            }
            // The text fills 72% of the row height, capped by the row's size step. A 16.33-unit
            // row gives about 11.76 units, which the "sm" step then caps at 7.5.
            val textSize = (rowH / u * 0.72f).coerceAtMost(rowUnits(row.s))
            // Row types not listed here draw nothing but still take their share of the height,
            // because y advances for every row.
            when (row.t) {
                "name" -> lineOf(y, rowH, 0.5f, align, if (row.b) mark else tone.ink.copy(alpha = 0.78f))
                "date" -> if (compact) {
                    // Compact replaces the date text with a short muted placeholder line.
                    lineOf(y, rowH, 0.4f, align, tone.muted.copy(alpha = 0.6f))
                } else {
                    val t = read.dateShort
                    text(t, 0f, y + (rowH - measureHeight(t, textSize)) / 2f, textSize, tone.muted, w, align, family = FontFamily.Default)
                }
                "text" -> lineOf(y, rowH, (0.2f + row.x.length * 0.04f).coerceAtMost(0.9f), align,
                    if (row.b) mark else tone.muted.copy(alpha = 0.6f))
                "reading" -> text(read.primary, 0f, y + (rowH - measureHeight(read.primary, textSize)) / 2f, textSize, tone.ink, w, align)
                "band" -> {
                    scope.drawRoundRect(mark, Offset(0f, y), Size(w, rowH), CornerRadius(2.5f * u))
                    // The band shows the sample title when its kind is "name"; otherwise it shows
                    // the sample direction word.
                    val label = if (row.x == "name") title else read.bandDirection
                    val s = textSize * 0.8f
                    // The band label is drawn in the background colour on the accent strip,
                    // centred, 80% of the row text size, and inset 2 units on each side.
                    text(label, 2 * u, y + (rowH - measureHeight(label, s)) / 2f, s, tone.background, w - 4 * u, 0.5f, bold = true)
                }
                "divider" -> if (row.d) {
                    // A dashed row draws a dotted stroke through the row's middle; otherwise a
                    // solid hairline is drawn at the same height.
                    scope.drawLine(
                        tone.line, Offset(0f, y + rowH / 2f), Offset(w, y + rowH / 2f), (0.9f * u).coerceAtLeast(1f),
                        StrokeCap.Round, PathEffect.dashPathEffect(floatArrayOf(1.6f * u, 2.6f * u)),
                    )
                } else {
                    scope.drawRect(tone.line, Offset(0f, y + rowH / 2f), Size(w, (0.8f * u).coerceAtLeast(1f)))
                }
                "accent" -> bar(0f, y + rowH / 2f - u, 9 * u, 2 * u, mark)
            }
            // The next row starts below this row plus one gap, whatever this row drew.
            y += rowH + gap
        }
    }

    /** A placeholder line [fraction] of the width, vertically centred in its row. */
    private fun lineOf(y: Float, rowH: Float, fraction: Float, align: Float, color: Color) {
        // The line thickness is 40% of the row height, clamped between 1.5 and 4 units, so it
        // stays visible in thin rows and does not grow into a block in tall ones.
        val lh = (rowH * 0.4f).coerceIn(1.5f * u, 4 * u)
        val lw = w * fraction
        // The line is placed in the leftover width by align, the same way text() places text.
        bar((w - lw) * align, y + (rowH - lh) / 2f, lw, lh, color)
    }

    /**
     * Gives the single-line height used to centre text in its row. Empty text counts as zero so
     * that centring needs no measure call.
     */
    private fun measureHeight(text: String, sizeUnits: Float): Float = if (text.isEmpty()) 0f else
        measurer.measure(text, TextStyle(fontSize = with(scope) { (sizeUnits * u).toSp() }, fontFamily = font), maxLines = 1)
            .size.height.toFloat()

    /** Upper bound of a row's text in design units, following the card row size steps. */
    private fun rowUnits(size: String): Float = when (size) {
        "xs" -> 6f
        "sm" -> 7.5f
        "lg" -> 13f
        "xl" -> 20f
        else -> 9f
    }
}
