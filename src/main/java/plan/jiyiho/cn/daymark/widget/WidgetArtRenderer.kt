/*
 * Renders a widget card into an ARGB bitmap with Canvas and returns the bitmap. render sizes the
 * bitmap, paints one rounded frame, then hands off by Form to a drawer for that form. FULL hands
 * off again on the event template's layout key to a hero block, a today heading, a ring, a split
 * view or custom rows. Every drawer paints through one Pen that wraps a single shared Paint, so
 * each Pen call sets the paint fields it relies on. Lengths are dp values multiplied by density,
 * and vertical layout runs top-down, with helpers returning the next free y.
 */
package plan.jiyiho.cn.daymark.widget

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Build
import java.util.Calendar
import kotlin.math.sqrt
import plan.jiyiho.cn.daymark.domain.DaymarkEvent
import plan.jiyiho.cn.daymark.domain.EventMode
import plan.jiyiho.cn.daymark.domain.TemplateCardRow
import plan.jiyiho.cn.daymark.domain.Timing
import plan.jiyiho.cn.daymark.domain.TimingCalculator

/**
 * 小组件渲染器：用 Canvas 把卡片画成位图，支持单卡、横条、紧凑和列表几种形态，
 * 以及自定义模板的逐行版式。
 */
object WidgetArtRenderer {

    /**
     * FULL, ROW and COMPACT draw only the first card; LIST stacks at most three cards, each in its
     * own cell.
     */
    enum class Form { FULL, ROW, COMPACT, LIST }

    /** 一张要渲染的卡片。列表形态下按顺序堆叠，单卡形态只取第一张。 */
    data class Spec(
        val event: DaymarkEvent,
        val timing: Timing,
        val palette: WidgetPalette,
        /** 进度 0..1；为空则不画进度条。 */
        val progress: Float?,
    )

    /**
     * Decides what the x passed to Pen.text anchors, and maps one-to-one onto Paint.Align.
     */
    private enum class Align { LEFT, CENTER, RIGHT }

    private enum class TemplateLayoutKey {
        HERO, STACK, RING, SPLIT, POSTER, CUSTOM;

        companion object {
            /**
             * Matching is exact and case-sensitive; any string not listed falls back to HERO.
             */
            fun of(raw: String): TemplateLayoutKey = when (raw) {
                "custom" -> CUSTOM
                "poster" -> POSTER
                "ring" -> RING
                "split" -> SPLIT
                "stack" -> STACK
                else -> HERO
            }
        }
    }

    /**
     * The frame and its outline are painted before anything else, so every form draws on top of
     * them. Example at density 2 with radiusDp 16: the corner radius is 32px, the inset 1px and
     * the stroke 2px, so the frame spans from 1 to w-1.
     */
    fun render(
        cards: List<Spec>,
        widthPx: Int,
        heightPx: Int,
        density: Float,
        radiusDp: Float,
        form: Form,
        emptyPalette: WidgetPalette,
        now: Long = System.currentTimeMillis(),
    ): Bitmap {
        // Clamped to at least 1px because Bitmap.createBitmap throws on a zero or negative size.
        val w = widthPx.coerceAtLeast(1)
        val h = heightPx.coerceAtLeast(1)
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val p = Pen(canvas, w, h, density)
        // LIST frames the widget with emptyPalette because each list cell paints its own card
        // palette. The other forms take their frame colors from the first card.
        val palette = if (form == Form.LIST) emptyPalette else cards.firstOrNull()?.palette ?: emptyPalette
        val radius = dp(radiusDp, density)
        // Inset by half a dp so a stroke 1dp wide, centred on the path, lies just inside the
        // bitmap edge. At density 3 the stroke covers 0..3px.
        val inset = 0.5f * density
        // Kept at 1px or more so the outline still shows at low densities.
        val stroke = (1f * density).coerceAtLeast(1f)

        p.fillRoundRect(inset, inset, w - 2 * inset, h - 2 * inset, radius, palette.background)
        p.strokeRoundRect(inset, inset, w - 2 * inset, h - 2 * inset, radius, palette.line, stroke)

        // Returns early when there are no cards, so every drawer below can call cards.first()
        // without a check.
        if (cards.isEmpty()) {
            p.text(
                "还没有记录", w / 2f, h / 2f, dp(13f, density), emptyPalette.muted,
                Align.CENTER, vCenter = true,
            )
            return bitmap
        }

        when (form) {
            Form.FULL -> drawFull(p, cards.first(), palette, density, now)
            Form.ROW -> drawRow(p, cards.first(), palette, density, now)
            Form.COMPACT -> drawCompact(p, cards.first(), palette, density)
            Form.LIST -> drawList(p, cards, emptyPalette, density, now)
        }
        return bitmap
    }

    // ---------------- 单卡形态 ----------------

    private fun drawFull(p: Pen, card: Spec, palette: WidgetPalette, d: Float, now: Long) {
        // Draws the header, then centres the layout block between y and bottom using a predicted
        // height that must match what the drawer really uses. CUSTOM with rows, RING and SPLIT
        // return early, so no bottom progress bar is drawn for them.
        val left = dp(14f, d)
        val right = p.width - left
        var y = drawHeader(p, card, palette, left, right, dp(12f, d), d, showDate = false)
        y += dp(10f, d)
        // Keeps 12dp free for the progress bar only when there is progress. Example: height 300px
        // at d=2 gives 300-28-24=248.
        val bottom = p.height - dp(14f, d) - (if (card.progress != null) dp(12f, d) else 0f)
        // contentBottom is the y returned by whichever drawer ran, and the progress bar uses it to
        // avoid overlap. Branches that return give no value.
        val contentBottom = when (TemplateLayoutKey.of(card.event.templateConfig.layout)) {
            TemplateLayoutKey.CUSTOM -> if (card.event.templateConfig.card.isNotEmpty()) {
                drawCardRows(p, card, palette, left, right, y, d)
                return
            } else {
                // A custom layout with no rows falls back to the plain hero block.
                val h = heroHeight(d, dp(40f, d), false, false)
                drawHero(p, card, palette, left, right, centered(y, bottom, h), d, dp(40f, d))
            }

            // h adds the 18dp gap under "今天", the 12dp after the accent bar and the 30dp title
            // size, matching drawTodayHeading with bar=true.
            TemplateLayoutKey.STACK -> if (card.timing.today) {
                val h = dp(18f, d) + dp(12f, d) + dp(30f, d)
                drawTodayHeading(p, card, palette, left, right, centered(y, bottom, h), d, dp(30f, d), true)
            } else {
                val h = heroHeight(d, dp(40f, d), barUnder = true, poster = false)
                drawHero(p, card, palette, left, right, centered(y, bottom, h), d, dp(40f, d), barUnder = true)
            }

            TemplateLayoutKey.RING -> {
                // The ring takes the full height down to 12dp above the bottom, ignoring the
                // reserved progress space, and shows progress as its own arc.
                drawRing(p, card, palette, left, right, y, p.height - dp(12f, d), d)
                return
            }

            TemplateLayoutKey.SPLIT -> {
                drawSplit(p, card, palette, left, right, y, p.height - dp(12f, d), d)
                return
            }

            TemplateLayoutKey.POSTER -> {
                val h = heroHeight(d, dp(46f, d), barUnder = false, poster = true)
                drawHero(p, card, palette, left, right, centered(y, bottom, h), d, dp(46f, d), poster = true)
            }

            else -> {
                val h = heroHeight(d, dp(40f, d), barUnder = false, poster = false)
                drawHero(p, card, palette, left, right, centered(y, bottom, h), d, dp(40f, d))
            }
        }

        // The bar is skipped when the content already reaches its line. Example: height 200px at
        // d=1 puts ty at 188, so a hero ending at 190 hides the bar.
        card.progress?.let {
            val ty = p.height - dp(12f, d)
            if (ty > contentBottom) drawProgress(p, left, right, ty, it, palette, d)
        }
    }

    /**
     * Mirrors drawHero's steps: a 14dp title line, the number height, an optional 10dp bar and a
     * 13dp meta line. It uses the unscaled number size, as drawHero's baseline does. Example: d=2
     * and big=80 give 28+72+0+26=126.
     */
    private fun heroHeight(d: Float, big: Float, barUnder: Boolean, poster: Boolean): Float =
        dp(14f, d) + big * (if (poster) 0.95f else 0.9f) + (if (barUnder) dp(10f, d) else 0f) + dp(13f, d)

    /**
     * Too-tall content is pinned to top and overflows downward, never above it. Example: top 50,
     * bottom 250 and height 120 give 90.
     */
    private fun centered(top: Float, bottom: Float, height: Float): Float =
        top + ((bottom - top - height) / 2f).coerceAtLeast(0f)

    /**
     * Puts brand and mode on the top line and the title on the left. The number sits right,
     * vertically centred between rowTop and bottom, with its unit at the far right.
     */
    private fun drawRow(p: Pen, card: Spec, palette: WidgetPalette, d: Float, now: Long) {
        val left = dp(12f, d)
        val right = p.width - left
        val top = dp(9f, d)
        val bottom = p.height - dp(8f, d)

        p.text("时迹", left, top, dp(8.5f, d), palette.muted, Align.LEFT, letter = 0.18f)
        val modeText = card.event.mode.label
        // Measured at the same size and spacing the brand is drawn with, so the mode label starts
        // exactly 6dp after it.
        val modeLeft = left + p.measure("时迹", dp(8.5f, d), 0.18f) + dp(6f, d)
        if (modeText.isNotEmpty()) {
            p.text(modeText, modeLeft, top, dp(9f, d), palette.accent, Align.LEFT)
        }
        p.text(dateLabel(now), right, top, dp(8.5f, d), palette.muted, Align.RIGHT, letter = 0.18f)

        val rowTop = top + dp(11f, d)
        // The template font scale is clamped to 0.85..1.2 here and at every other use in this
        // object.
        val numberSize = dp(26f, d) * card.event.templateConfig.fontScale.coerceIn(0.85f, 1.2f)
        val numberWidth = p.measure(numberText(card), numberSize, letter = -0.03f)
        val unitSize = dp(8f, d)
        val unitWidth = if (card.timing.unit.isEmpty()) 0f
            else p.measure(card.timing.unit, unitSize) + dp(2f, d)
        // The title width loses the number, unit and an 8dp gap, so the fitted title never runs
        // into the number.
        val titleRight = right - numberWidth - unitWidth - dp(8f, d)
        p.text(fit(p, card.event.title, dp(11.5f, d), titleRight - left), left, rowTop,
            dp(11.5f, d), palette.ink, Align.LEFT, bold = true)

        val midY = (rowTop + bottom) / 2f
        p.text(numberText(card), right - unitWidth, midY, numberSize, palette.ink,
            Align.RIGHT, vCenter = true, letter = -0.03f)
        if (card.timing.unit.isNotEmpty()) {
            // The unit is centred 17% of the number size below the number's centre, so it sits
            // lower beside the digits.
            p.text(card.timing.unit, right, midY + numberSize * 0.17f, unitSize, palette.muted, Align.RIGHT,
                vCenter = true)
        }
        // Drawn on the bottom line without the overlap check that drawFull uses.
        card.progress?.let { drawProgress(p, left, right, bottom, it, palette, d) }
    }

    /**
     * Centres a short accent tick, the number and the unit around the middle, and puts the fitted
     * title 9dp above the bottom. Progress and date are not drawn.
     */
    private fun drawCompact(p: Pen, card: Spec, palette: WidgetPalette, d: Float) {
        val cx = p.width / 2f
        val cy = p.height / 2f
        val tick = dp(13f, d)
        p.fillRoundRect(cx - tick / 2, cy - dp(16f, d), tick, dp(2f, d), dp(1f, d), palette.accent)
        p.text(numberText(card), cx, cy - dp(2f, d), dp(21f, d) * card.event.templateConfig.fontScale.coerceIn(0.85f, 1.2f),
            palette.ink, Align.CENTER, vCenter = true, letter = -0.03f)
        if (card.timing.unit.isNotEmpty()) {
            p.text(card.timing.unit, cx, cy + dp(11f, d), dp(7.5f, d), palette.muted, Align.CENTER)
        }
        p.text(fit(p, card.event.title, dp(7.5f, d), p.width - dp(10f, d)), cx,
            p.height - dp(9f, d), dp(7.5f, d), palette.muted, Align.CENTER, vCenter = true)
    }

    // ---------------- 列表形态 ----------------

    private fun drawList(p: Pen, cards: List<Spec>, palette: WidgetPalette, d: Float, now: Long) {
        // The header uses the shared palette, while each cell below uses its own card's palette.
        val left = dp(14f, d)
        val right = p.width - left
        val top = dp(8f, d)
        p.text("时迹", left, top, dp(8.5f, d), palette.muted, Align.LEFT, letter = 0.18f)
        p.text(dateLabel(now), right, top, dp(8.5f, d), palette.muted, Align.RIGHT, letter = 0.18f)

        val listTop = top + dp(16f, d)
        val bottom = p.height - dp(8f, d)
        // Cells are split equally with 4dp gaps. Example: height 400px at d=2 gives listTop 48 and
        // bottom 384, and three rows get (336-16)/3≈106.7px each.
        val rows = cards.take(3).size.coerceAtLeast(1)
        val gap = dp(4f, d)
        val cellHeight = (bottom - listTop - gap * (rows - 1)) / rows

        cards.take(3).forEachIndexed { i, card ->
            val cellTop = listTop + i * (cellHeight + gap)
            val pal = card.palette
            p.fillRoundRect(left, cellTop, right - left, cellHeight, dp(10f, d), pal.background)
            p.strokeRoundRect(left, cellTop, right - left, cellHeight, dp(10f, d), pal.line,
                (1f * d).coerceAtLeast(1f))

            val pad = dp(11f, d)
            val titleSize = dp(12.5f, d)
            val numberSize = dp(20f, d) * card.event.templateConfig.fontScale.coerceIn(0.85f, 1.2f)
            val unitSize = dp(8.5f, d)
            val numberWidth = p.measure(numberText(card), numberSize, letter = -0.02f)
            val unitWidth = if (card.timing.unit.isEmpty()) 0f
                else p.measure(card.timing.unit, unitSize) + dp(2f, d)
            // The text column ends where the right-aligned number and unit begin, minus an 8dp
            // gap.
            val textRight = right - pad - numberWidth - unitWidth - dp(8f, d)

            val textLeft = left + pad
            val midY = cellTop + cellHeight / 2f
            // The title is centred 9dp above the cell middle and the subtitle 7dp below it, both
            // fitted to the same column width.
            p.text(fit(p, card.event.title, titleSize, textRight - textLeft), textLeft, midY - dp(9f, d),
                titleSize, pal.ink, Align.LEFT, vCenter = true, bold = true)
            p.text(fit(p, cardSubtitle(card), dp(9f, d), textRight - textLeft), textLeft, midY + dp(7f, d),
                dp(9f, d), pal.muted, Align.LEFT, vCenter = true)

            p.text(numberText(card), right - pad - unitWidth, midY, numberSize,
                pal.ink, Align.RIGHT, vCenter = true, letter = -0.02f)
            if (card.timing.unit.isNotEmpty()) {
                p.text(card.timing.unit, right - pad, midY + dp(6f, d), unitSize,
                    pal.muted, Align.RIGHT)
            }
        }
    }

    // ---------------- 共用小块 ----------------

    private fun drawHeader(
        p: Pen, card: Spec, palette: WidgetPalette, left: Float, right: Float,
        y: Float, d: Float, showDate: Boolean,
    ): Float {
        // 左侧 3dp accent 条，放在"时迹"之前。
        p.fillRoundRect(left, y + dp(1f, d), dp(3f, d), dp(8f, d), dp(1.5f, d), palette.accent)
        // The brand starts 8dp right of the 3dp accent bar, and the header returns a y 12dp below
        // its top.
        val brandX = left + dp(8f, d)
        p.text("时迹", brandX, y, dp(8.5f, d), palette.muted, Align.LEFT, letter = 0.18f)
        val modeX = brandX + p.measure("时迹", dp(8.5f, d), 0.18f) + dp(6f, d)
        val modeText = card.event.mode.label
        if (modeText.isNotEmpty()) {
            p.text(modeText, modeX, y, dp(9f, d), palette.accent, Align.LEFT)
        }
        // This date reads the system clock directly rather than render's now. drawFull passes
        // showDate=false.
        if (showDate) {
            p.text(dateLabel(System.currentTimeMillis()), right, y, dp(8.5f, d), palette.muted,
                Align.RIGHT, letter = 0.18f)
        }
        return y + dp(12f, d)
    }

    /**
     * The title is fitted to the width left after the right-aligned verb plus 6dp. Poster mode
     * right-aligns the number and leaves the unit at the edge; otherwise the unit follows the
     * measured number. The returned y must stay in step with heroHeight.
     */
    private fun drawHero(
        p: Pen, card: Spec, palette: WidgetPalette, left: Float, right: Float,
        startY: Float, d: Float, baseNumberSize: Float, poster: Boolean = false,
        barUnder: Boolean = false,
    ): Float {
        val titleSize = dp(if (poster) 17f else 15f, d)
        val verbSize = titleSize * 0.78f
        val verbWidth = p.measure(card.timing.verb, verbSize)
        p.text(fit(p, card.event.title, titleSize, right - left - verbWidth - dp(6f, d)), left, startY,
            titleSize, palette.ink, Align.LEFT, bold = true)
        p.text(card.timing.verb, right, startY, verbSize, palette.muted, Align.RIGHT)

        val numberTop = startY + dp(14f, d)
        val numberSize = baseNumberSize * card.event.templateConfig.fontScale.coerceIn(0.85f, 1.2f)
        val unitSize = dp(13f, d)
        val unitWidth = if (card.timing.unit.isEmpty()) 0f else p.measure(card.timing.unit, unitSize) + dp(4f, d)
        if (poster) {
            p.text(numberText(card), right - unitWidth, numberTop, numberSize, palette.ink,
                Align.RIGHT, letter = -0.04f)
            if (card.timing.unit.isNotEmpty()) {
                p.text(card.timing.unit, right, numberTop + dp(10f, d), unitSize, palette.muted, Align.RIGHT)
            }
        } else {
            p.text(numberText(card), left, numberTop, numberSize, palette.ink, Align.LEFT, letter = -0.04f)
            if (card.timing.unit.isNotEmpty()) {
                // measureNumber uses the same -0.04 letter spacing as the number drawn above, so
                // the unit starts 4dp after its real width.
                p.text(card.timing.unit, left + measureNumber(p, card, numberSize) + dp(4f, d), numberTop + dp(10f, d),
                    unitSize, palette.muted, Align.LEFT)
            }
        }
        // Based on the unscaled number size, so a larger fontScale does not push the meta line
        // down.
        var baseline = numberTop + baseNumberSize * (if (poster) 0.95f else 0.9f)
        if (barUnder) {
            p.fillRoundRect(left, baseline + dp(2f, d), dp(22f, d), dp(2f, d), dp(1f, d), palette.accent)
            baseline += dp(10f, d)
        }
        p.text(TimingCalculator.meta(card.timing, dateFull = card.event.templateConfig.dateFull), left,
            baseline, dp(11f, d), palette.muted, Align.LEFT)
        return baseline + dp(13f, d)
    }

    /**
     * Returns titleY plus the font size, treating the title's size as its height.
     */
    private fun drawTodayHeading(
        p: Pen, card: Spec, palette: WidgetPalette, left: Float, right: Float,
        y: Float, d: Float, size: Float, bar: Boolean,
    ): Float {
        p.text("今天", left, y, dp(15f, d), palette.ink, Align.LEFT, bold = true)
        var titleY = y + dp(18f, d)
        if (bar) {
            p.fillRoundRect(left, titleY, dp(20f, d), dp(2f, d), dp(1f, d), palette.accent)
            titleY += dp(12f, d)
        }
        p.text(fit(p, card.event.title, size, right - left), left, titleY, size, palette.ink,
            Align.LEFT, bold = true)
        return titleY + size
    }

    /**
     * The diameter is capped at 88dp and at the height available minus 4dp. The ring sits flush
     * right and vertically centred, and the title and meta are fitted left of it with a 10dp gap.
     */
    private fun drawRing(
        p: Pen, card: Spec, palette: WidgetPalette, left: Float, right: Float,
        top: Float, bottom: Float, d: Float,
    ) {
        val diameter = minOf(dp(88f, d), bottom - top - dp(4f, d))
        val centerX = right - diameter / 2f
        val centerY = (top + bottom) / 2f
        val textRight = centerX - diameter / 2f - dp(10f, d)
        p.text(fit(p, card.event.title, dp(15f, d), textRight - left), left, top + dp(4f, d), dp(15f, d),
            palette.ink, Align.LEFT, bold = true)
        p.text(TimingCalculator.meta(card.timing, dateFull = card.event.templateConfig.dateFull), left,
            top + dp(26f, d), dp(10.5f, d), palette.muted, Align.LEFT)
        p.arc(centerX - diameter / 2f, centerY - diameter / 2f, diameter, palette.line, dp(2f, d), 360f)
        // A full track is drawn in the line color, then the progress arc runs clockwise from
        // twelve o'clock. Example: 0.25 sweeps 90°. Values up to 0.005 draw no arc.
        card.progress?.takeIf { it > 0.005f }?.let {
            p.arc(centerX - diameter / 2f, centerY - diameter / 2f, diameter, palette.accent, dp(2f, d), it * 360f)
        }
        p.text(numberText(card), centerX, centerY - dp(2f, d), dp(28f, d), palette.ink,
            Align.CENTER, vCenter = true, letter = -0.04f)
        if (card.timing.unit.isNotEmpty()) {
            p.text(card.timing.unit, centerX, centerY + dp(16f, d), dp(10f, d), palette.muted, Align.CENTER)
        }
    }

    /**
     * The title and meta fill the left half, a 1px rule stands at the midline, and the scaled
     * number is right-aligned at the right edge. No unit is drawn.
     */
    private fun drawSplit(
        p: Pen, card: Spec, palette: WidgetPalette, left: Float, right: Float,
        top: Float, bottom: Float, d: Float,
    ) {
        val midX = (left + right) / 2f
        val midY = (top + bottom) / 2f
        p.text(fit(p, card.event.title, dp(15f, d), midX - left - dp(10f, d)), left, midY - dp(16f, d),
            dp(15f, d), palette.ink, Align.LEFT, bold = true)
        p.text(TimingCalculator.meta(card.timing, dateFull = card.event.templateConfig.dateFull), left,
            midY + dp(2f, d), dp(10.5f, d), palette.muted, Align.LEFT)
        // 中线分隔。
        p.fillRect(midX, midY - dp(24f, d), (1f * d).coerceAtLeast(1f), dp(48f, d), palette.line)
        val numberSize = dp(34f, d) * card.event.templateConfig.fontScale.coerceIn(0.85f, 1.2f)
        p.text(numberText(card), right, midY, numberSize, palette.ink, Align.RIGHT, vCenter = true, letter = -0.04f)
    }

    /**
     * Splits the height below top, minus 8dp, equally among rows with 4dp gaps. The string in
     * row.t picks the drawer, and an unmatched value leaves a blank slot that still takes up its
     * height. Example: height 300px, top 60 and d=2 give 224px total, so four rows get 50px each.
     */
    private fun drawCardRows(
        p: Pen, card: Spec, palette: WidgetPalette, left: Float, right: Float,
        top: Float, d: Float,
    ) {
        val config = card.event.templateConfig
        val rows = config.card
        val totalHeight = p.height - top - dp(8f, d)
        val rowGap = dp(4f, d)
        val rowHeight = (totalHeight - rowGap * (rows.size - 1)) / rows.size.coerceAtLeast(1)
        var y = top
        rows.forEach { row ->
            when (row.t) {
                "date" -> drawCardText(p, TimingCalculator.meta(card.timing, dateFull = config.dateFull), palette, left, right, y, rowHeight, row, d, secondary = true)
                "name" -> drawCardText(p, card.event.title, palette, left, right, y, rowHeight, row, d, secondary = false)
                "reading" -> drawCardReading(p, card, palette, left, right, y, rowHeight, row, d)
                "text" -> drawCardText(p, row.x, palette, left, right, y, rowHeight, row, d, secondary = row.s == "xs" || row.s == "sm")
                "band" -> drawBand(p, card, palette, left, right, y, rowHeight, d)
                "divider" -> {
                    // A dashed line is drawn when row.d is set; otherwise a solid rule at least
                    // 1px thick crosses the slot's middle.
                    if (row.d) drawPerforated(p, left, right, y + rowHeight / 2, palette.line, d)
                    else p.fillRect(left, y + rowHeight / 2, right - left, (1f * d).coerceAtLeast(1f), palette.line)
                }
                "accent" -> p.fillRoundRect(left, y + rowHeight / 2 - dp(1f, d), dp(18f, d), dp(2f, d), dp(1f, d), palette.accent)
            }
            y += rowHeight + rowGap
        }
    }

    /** 撕票章：accent 底色上居中写事件名或方向词。 */
    private fun drawBand(
        p: Pen, card: Spec, palette: WidgetPalette, left: Float, right: Float,
        top: Float, height: Float, d: Float,
    ) {
        // The band fills its whole slot with accent color.
        val bandHeight = height
        // x 为 name 或模板开启 bandTitle 时写事件名，否则写方向词。
        val row = card.event.templateConfig.card.first { it.t == "band" }
        val text = when {
            row.x == "name" || card.event.templateConfig.bandTitle -> card.event.title
            else -> bandDirection(card.timing)
        }
        // Band text is drawn at 90% of the row size, bold, with a contrast-picked color.
        val size = cardRowSize(row.s, d) * 0.9f
        p.fillRoundRect(left, top, right - left, bandHeight, dp(7f, d), palette.accent)
        p.text(fit(p, text, size, right - left - dp(16f, d)), (left + right) / 2f, top + bandHeight / 2f,
            size, bandInk(palette), Align.CENTER, vCenter = true, bold = true)
    }

    /**
     * "center" and "end" set the alignment and anything else aligns left. The unit is drawn near
     * the slot bottom: 4dp after the number for left and centre, and at the same right edge, lower
     * down, for right alignment.
     */
    private fun drawCardReading(
        p: Pen, card: Spec, palette: WidgetPalette, left: Float, right: Float,
        top: Float, height: Float, row: TemplateCardRow, d: Float,
    ) {
        val size = cardRowSize(row.s, d) * card.event.templateConfig.fontScale.coerceIn(0.85f, 1.2f)
        val text = numberText(card)
        val align = when (row.a) {
            "center" -> Align.CENTER
            "end" -> Align.RIGHT
            else -> Align.LEFT
        }
        val x = when (align) {
            Align.CENTER -> (left + right) / 2f
            Align.RIGHT -> right
            Align.LEFT -> left
        }
        p.text(text, x, top + height / 2f, size, palette.ink, align, vCenter = true, letter = -0.03f)
        // 单位拖在数字后面，用 muted 小字。
        if (card.timing.unit.isNotEmpty()) {
            val textWidth = p.measure(text, size, letter = -0.03f)
            val ux = when (align) {
                Align.CENTER -> x + textWidth / 2 + dp(4f, d)
                Align.RIGHT -> right
                Align.LEFT -> left + textWidth + dp(4f, d)
            }
            p.text(card.timing.unit, ux, top + height - dp(3f, d), dp(11f, d), palette.muted, align)
        }
    }

    /**
     * Color priority runs row.b first, giving accent, then secondary, giving muted, then ink. Text
     * is fitted to the full width minus 12dp whatever the alignment.
     */
    private fun drawCardText(
        p: Pen, text: String, palette: WidgetPalette, left: Float, right: Float,
        top: Float, height: Float, row: TemplateCardRow, d: Float, secondary: Boolean,
    ) {
        val size = cardRowSize(row.s, d)
        val color = if (row.b) palette.accent else if (secondary) palette.muted else palette.ink
        val align = when (row.a) {
            "center" -> Align.CENTER
            "end" -> Align.RIGHT
            else -> Align.LEFT
        }
        val x = when (align) {
            Align.CENTER -> (left + right) / 2f
            Align.RIGHT -> right
            Align.LEFT -> left
        }
        // When row.f is set, a pill in the line color is painted behind the whole slot first.
        if (row.f) {
            p.fillRoundRect(left, top, right - left, height, dp(6f, d), palette.line)
        }
        p.text(fit(p, text, size, right - left - dp(12f, d)), x, top + height / 2f, size, color,
            align, vCenter = true)
    }

    /**
     * The track is the accent color at 18% of its alpha, and the fill is the clamped fraction of
     * the width. Example: 200px at 0.3 fills 60px; 0 still fills a 2dp stub.
     */
    private fun drawProgress(
        p: Pen, left: Float, right: Float, y: Float, progress: Float,
        palette: WidgetPalette, d: Float,
    ) {
        val width = right - left
        p.fillRoundRect(left, y - dp(1f, d), width, dp(2f, d), dp(1f, d), withAlpha(palette.accent, 0.18f))
        val filled = (width * progress.coerceIn(0f, 1f)).coerceAtLeast(dp(2f, d))
        p.fillRoundRect(left, y - dp(1f, d), filled, dp(2f, d), dp(1f, d), palette.accent)
    }

    private fun drawPerforated(p: Pen, left: Float, right: Float, y: Float, color: Int, d: Float) {
        p.dashedLine(left, y, right, y, color, dp(1.5f, d), dp(3f, d), dp(5f, d))
    }

    // ---------------- 取值 ----------------

    private fun numberText(card: Spec): String = card.timing.primary

    /**
     * Spacing -0.04 matches the non-poster number in drawHero.
     */
    private fun measureNumber(p: Pen, card: Spec, size: Float): Float =
        p.measure(numberText(card), size, letter = -0.04f)

    /**
     * Periodic events get a "下一次" prefix only when the meta text has content.
     */
    private fun cardSubtitle(card: Spec): String {
        val base = TimingCalculator.meta(card.timing, dateFull = card.event.templateConfig.dateFull)
        return if (card.event.mode == EventMode.PERIODIC && base.isNotEmpty()) "下一次 $base" else base
    }

    /** "还有"/"已经"前面加上参照日的星期，其余动词原样返回。 */
    private fun bandDirection(timing: Timing): String = when (timing.verb) {
        "还有", "已经" -> TimingCalculator.weekdayLabel(timing.referenceAt) + timing.verb
        else -> timing.verb
    }

    /** 撕票章前景色：背景色与 accent 对比度达到 3 时用背景色，否则取对比度更高的 ink 或背景色。 */
    private fun bandInk(palette: WidgetPalette): Int {
        // Contrast is computed as (lighter+0.05)/(darker+0.05). The background wins once it
        // reaches 3; otherwise the higher of ink and background wins, with ties going to ink.
        // Example: white accent on black background gives 1.05/0.05=21, so the background is used.
        val accentLuma = luminance(palette.accent)
        val background = luminance(palette.background)
        val ink = luminance(palette.ink)
        fun contrast(a: Float, b: Float) = (maxOf(a, b) + 0.05f) / (minOf(a, b) + 0.05f)
        return if (contrast(background, accentLuma) >= 3f) palette.background
            else if (contrast(ink, accentLuma) >= contrast(background, accentLuma)) palette.ink
            else palette.background
    }

    /**
     * A weighted sum of the raw 0..255 channels scaled to 0..1, with no gamma linearization. Pure
     * green gives 0.7152.
     */
    private fun luminance(color: Int): Float =
        Color.red(color) * 0.2126f / 255f + Color.green(color) * 0.7152f / 255f +
            Color.blue(color) * 0.0722f / 255f

    /**
     * Scales the color's existing alpha rather than replacing it. Example: opaque 255×0.18
     * truncates to 45.
     */
    private fun withAlpha(color: Int, alpha: Float) = Color.argb(
        (Color.alpha(color) * alpha).toInt().coerceIn(0, 255),
        Color.red(color), Color.green(color), Color.blue(color),
    )

    /**
     * The base size is scaled by 0.8 with a floor of 10.5 before converting to px: xs 10.5, sm
     * 10.8, lg 19.2, xl 32, and anything else 13.2.
     */
    private fun cardRowSize(size: String, d: Float): Float {
        val raw = when (size) {
            "xs" -> 11f
            "sm" -> 13.5f
            "lg" -> 24f
            "xl" -> 40f
            else -> 16.5f
        }
        return dp((raw * 0.8f).coerceAtLeast(10.5f), d)
    }

    /**
     * Calendar months start at 0, hence the +1, and DAY_OF_WEEK runs 1 for Sunday to 7, mapped to
     * index 0..6 of the labels. The calendar uses the device's default time zone.
     */
    private fun dateLabel(now: Long): String {
        val cal = Calendar.getInstance().apply { timeInMillis = now }
        val week = arrayOf("周日", "周一", "周二", "周三", "周四", "周五", "周六")
        return "${cal.get(Calendar.MONTH) + 1}月${cal.get(Calendar.DAY_OF_MONTH)}日 ${week[cal.get(Calendar.DAY_OF_WEEK) - 1]}"
    }

    /** 过长标题截断加省略号。 */
    private fun fit(p: Pen, text: String, size: Float, maxWidth: Float): String {
        // A non-positive width yields nothing; otherwise characters are dropped from the end one
        // at a time until text plus "…" fits, and only "…" is left if none fit.
        if (maxWidth <= 0f) return ""
        if (p.measure(text, size) <= maxWidth) return text
        var end = text.length
        while (end > 0 && p.measure(text.substring(0, end) + "…", size) > maxWidth) end--
        return if (end <= 0) "…" else text.substring(0, end) + "…"
    }

    /**
     * Converts dp to px by multiplying by density.
     */
    private fun dp(value: Float, d: Float) = value * d

    /** 封装 Canvas + Paint，约定原点左上、单位 px，并统一消除锯齿。 */
    private class Pen(val canvas: Canvas, val width: Int, val height: Int, val density: Float) {
        /**
         * One Paint is shared by every call. Fields a call does not set, such as strokeCap after
         * arc, carry over to later calls.
         */
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

        /** [x] 的含义由 [align] 决定；[y] 为文字竖向中心或顶部。 */
        fun text(
            text: String,
            x: Float,
            y: Float,
            size: Float,
            color: Int,
            align: Align,
            vCenter: Boolean = false,
            bold: Boolean = false,
            letter: Float = 0f,
        ) {
            // Empty text and non-positive sizes draw nothing.
            if (text.isEmpty()) return
            if (size <= 0f) return
            paint.textSize = size
            paint.color = color
            paint.typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            paint.textAlign = when (align) {
                Align.LEFT -> Paint.Align.LEFT
                Align.CENTER -> Paint.Align.CENTER
                Align.RIGHT -> Paint.Align.RIGHT
            }
            // Below API 28 letter spacing is never assigned here, so text draws and measures with
            // the paint's current spacing.
            if (Build.VERSION.SDK_INT >= 28) paint.letterSpacing = letter
            paint.style = Paint.Style.FILL
            val metrics = paint.fontMetrics
            // Ascent is negative. Top mode puts the glyph top at y, and vCenter puts the
            // ascent/descent midpoint there. Example: ascent -20 and descent 5 give y+20 or y+7.5.
            val baseline = if (vCenter) y - (metrics.ascent + metrics.descent) / 2f else y - metrics.ascent
            canvas.drawText(text, x, baseline, paint)
        }

        /**
         * Always measures with the regular typeface, even for text later drawn bold.
         */
        fun measure(text: String, size: Float, letter: Float = 0f): Float {
            paint.textSize = size
            paint.typeface = Typeface.DEFAULT
            if (Build.VERSION.SDK_INT >= 28) paint.letterSpacing = letter
            return paint.measureText(text)
        }

        fun fillRoundRect(x: Float, y: Float, w: Float, h: Float, r: Float, color: Int) {
            paint.color = color
            paint.style = Paint.Style.FILL
            // The stroke width is reset for fills; fillRect leaves it as is, which is harmless
            // under FILL style.
            paint.strokeWidth = 0f
            canvas.drawRoundRect(RectF(x, y, x + w, y + h), r, r, paint)
        }

        fun strokeRoundRect(x: Float, y: Float, w: Float, h: Float, r: Float, color: Int, width: Float) {
            paint.color = color
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = width
            canvas.drawRoundRect(RectF(x, y, x + w, y + h), r, r, paint)
        }

        fun fillRect(x: Float, y: Float, w: Float, h: Float, color: Int) {
            paint.color = color
            paint.style = Paint.Style.FILL
            canvas.drawRect(x, y, x + w, y + h, paint)
        }

        /**
         * Starts at -90°, the top of the oval, and a positive sweep runs clockwise; the arc is not
         * joined to the centre.
         */
        fun arc(x: Float, y: Float, diameter: Float, color: Int, width: Float, sweep: Float) {
            paint.color = color
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = width
            paint.strokeCap = Paint.Cap.ROUND
            canvas.drawArc(RectF(x, y, x + diameter, y + diameter), -90f, sweep, false, paint)
        }

        /**
         * Walks along the unit vector in dash+gap steps, clipping the last dash to the line's end.
         * Example: length 100, dash 6 and gap 10 give dashes at 0–6, 16–22 … 96–100.
         */
        fun dashedLine(x1: Float, y1: Float, x2: Float, y2: Float, color: Int, width: Float, dash: Float, gap: Float) {
            paint.color = color
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = width
            paint.strokeCap = Paint.Cap.ROUND
            val dx = x2 - x1
            val dy = y2 - y1
            val length = sqrt(dx * dx + dy * dy)
            if (length <= 0f) return
            val ux = dx / length
            val uy = dy / length
            var drawn = 0f
            while (drawn < length) {
                val end = (drawn + dash).coerceAtMost(length)
                canvas.drawLine(x1 + ux * drawn, y1 + uy * drawn, x1 + ux * end, y1 + uy * end, paint)
                drawn += dash + gap
            }
        }
    }
}
