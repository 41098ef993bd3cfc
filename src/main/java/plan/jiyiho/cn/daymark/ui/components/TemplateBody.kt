/*
 * Renders an event's live countdown card in Compose according to its template layout, together
 * with colour helpers used by other screens. paletteTone turns a template palette into a
 * TemplateTone, falling back to theme colours. TemplateBody resolves the event, timing, tone,
 * font, accent, font scale and time zone once into a BodySpec, then picks a layout composable. The
 * layouts share TitleVerb, NumberUnit, MetaLine and AccentBar. CUSTOM walks the template's card
 * rows, mapping each row's type string to a row composable whose size comes from rowSize. bandInk
 * chooses a readable text colour for the accent band from luminance contrast.
 */
package plan.jiyiho.cn.daymark.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.TimeZone
import kotlin.math.max
import kotlin.math.min
import plan.jiyiho.cn.daymark.domain.DaymarkEvent
import plan.jiyiho.cn.daymark.domain.Palette
import plan.jiyiho.cn.daymark.domain.TemplateCardRow
import plan.jiyiho.cn.daymark.domain.Timing
import plan.jiyiho.cn.daymark.domain.TimingCalculator
import plan.jiyiho.cn.daymark.ui.theme.DaymarkColors
import plan.jiyiho.cn.daymark.ui.theme.DaymarkFonts
import plan.jiyiho.cn.daymark.ui.theme.templateColor

/** 一套模板调色板在当前主题下的配色；解析不了的颜色落到主题同角色的颜色。 */
internal fun paletteTone(palette: Palette, colors: DaymarkColors): TemplateTone = TemplateTone(
    background = templateColor(palette.background, colors.paper1),
    ink = templateColor(palette.ink, colors.ink0),
    muted = templateColor(palette.muted, colors.ink2),
    accent = templateColor(palette.accent, colors.accent),
    line = templateColor(palette.line, colors.line),
)

/** 事件卡片的配色：取事件自己的模板调色板（与 [templateTone] 同一套映射）。 */
fun eventTone(event: DaymarkEvent, colors: DaymarkColors): TemplateTone =
    paletteTone(event.templateConfig.palette, colors)

/**
 * 详情页等“事件画布”的底色：卡片底色向墨色压深 6%，不透明。
 * 卡片放在上面仍靠自己的描边与底色分开，画布上的文字沿用同一套墨色。
 */
fun eventCanvasColor(event: DaymarkEvent, colors: DaymarkColors): Color {
    // Uses the same palette mapping as the event's cards, so the canvas and the card come from one
    // tone.
    val tone = eventTone(event, colors)
    // Both colours are forced opaque before the 6% blend, so the canvas stays opaque even when the
    // palette colours are translucent.
    return lerp(tone.background.copy(alpha = 1f), tone.ink.copy(alpha = 1f), 0.06f)
}

/**
 * 次读数（大数之后的时分秒）。模板关掉秒时去掉秒：“HH:MM:SS”→“HH:MM”，
 * “MM:SS”→“MM 分”，只剩秒的读数则为空。全天与已结束的事件本来就没有次读数。
 */
fun secondaryReading(timing: Timing, showSeconds: Boolean): String {
    // Seconds are trimmed only when the template hides them and there is something to trim;
    // otherwise the string passes through as is.
    if (showSeconds || timing.secondary.isEmpty()) return timing.secondary
    // The reading is rebuilt from the timing fields rather than by cutting the string. Two days, 3
    // h and 4 min gives "03:04". With no days and 5 h 7 min it gives "07 分". With no days or hours
    // the reading is empty.
    return when {
        timing.days > 0 -> TimingCalculator.pad(timing.hours) + ":" + TimingCalculator.pad(timing.minutes)
        timing.hours > 0 -> TimingCalculator.pad(timing.minutes) + " 分"
        else -> ""
    }
}

/**
 * 模板版式的大数字卡面（[TemplateLayout]）：
 * - HERO：标题 + 动词，大数 + 单位，下面一行次读数 · 日期；
 * - STACK：同 HERO，大数下多一道强调短条；“今天”时改为“今天”标题式；
 * - POSTER：更大的标题，大数靠右；
 * - RING：左侧标题与日期，右侧进度环，环心是大数；
 * - SPLIT：左右两栏，中间一道竖线，大数在右；
 * - CUSTOM：按模板的卡片行逐行排（没有行时同 HERO）。
 *
 * [compact] 用小一号的尺寸；[showDate] 为 false 时省掉日期行；[accent] 替换模板的强调色
 * （如已结束时的金色）。字号随模板的 fontScale（限 0.85~1.2）缩放。
 */
@Composable
fun TemplateBody(
    event: DaymarkEvent,
    timing: Timing,
    tone: TemplateTone,
    fontFamily: FontFamily,
    compact: Boolean = false,
    showDate: Boolean = true,
    accent: Color? = null,
    modifier: Modifier = Modifier,
) {
    val config = event.templateConfig
    // The spec is built on each composition and passed to the chosen layout, so every layout reads
    // the same resolved values.
    val spec = BodySpec(
        event = event,
        timing = timing,
        tone = tone,
        family = fontFamily,
        mark = accent ?: tone.accent,
        compact = compact,
        scale = config.fontScale.coerceIn(0.85f, 1.2f),
        zone = TimingCalculator.zoneOf(event.timezone),
        showDate = showDate,
    )
    Box(modifier) {
        when (TemplateLayout.of(config.layout)) {
            // CUSTOM with no card rows falls back to the plain hero body.
            TemplateLayout.CUSTOM -> if (config.card.isNotEmpty()) CardRows(spec, config.card) else HeroBody(spec)
            // STACK switches to the heading-style body on the event's day; on other days it is
            // HERO with an accent bar under the number.
            TemplateLayout.STACK -> if (timing.today) TodayHeading(spec) else HeroBody(spec, barUnder = true)
            TemplateLayout.RING -> RingBody(spec)
            TemplateLayout.SPLIT -> SplitBody(spec)
            TemplateLayout.POSTER -> HeroBody(spec, poster = true)
            TemplateLayout.HERO -> HeroBody(spec)
        }
    }
}

/** Everything the layouts share, resolved once per TemplateBody. */
private class BodySpec(
    val event: DaymarkEvent,
    val timing: Timing,
    val tone: TemplateTone,
    val family: FontFamily,
    val mark: Color,
    val compact: Boolean,
    val scale: Float,
    val zone: TimeZone,
    val showDate: Boolean,
) {
    /**
     * size() picks the compact or regular step and ignores the template scale; number() also
     * multiplies by the scale. For example, number(56f, 40f) at scale 1.2 gives 67.2 sp.
     */
    fun size(regular: Float, small: Float): TextUnit = (if (compact) small else regular).sp
    fun number(regular: Float, small: Float): TextUnit = ((if (compact) small else regular) * scale).sp
    /**
     * The getter recomputes the date text each time it is read, from the timing, the zone and the
     * template's dateFull flag.
     */
    val meta: String get() = TimingCalculator.meta(timing, zone, event.templateConfig.dateFull)
}

@Composable
private fun TitleVerb(s: BodySpec, titleSize: TextUnit) {
    // The title takes the remaining width and ellipsizes, while the verb keeps its own width. Both
    // align on the text baseline, so their different sizes line up.
    Row(Modifier.fillMaxWidth()) {
        Text(
            s.event.title,
            modifier = Modifier.weight(1f).alignByBaseline(),
            color = s.tone.ink,
            fontSize = titleSize,
            fontWeight = FontWeight.SemiBold,
            fontFamily = s.family,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Spacer(Modifier.width(6.dp))
        Text(
            s.timing.verb,
            modifier = Modifier.alignByBaseline(),
            color = s.tone.muted,
            fontSize = titleSize * 0.78f,
            maxLines = 1,
        )
    }
}

/** The big number with its unit trailing on the same baseline. */
@Composable
private fun NumberUnit(s: BodySpec, size: TextUnit, modifier: Modifier = Modifier) {
    Row(modifier) {
        ReadingValue(
            s.timing.primary,
            displayStyle(s.family, size).copy(color = s.tone.ink),
            Modifier.alignByBaseline(),
        )
        // When the unit is empty, its spacer is dropped too, so the number keeps no trailing gap.
        if (s.timing.unit.isNotEmpty()) {
            Spacer(Modifier.width(5.dp))
            Text(
                s.timing.unit,
                modifier = Modifier.alignByBaseline(),
                color = s.tone.muted,
                fontSize = s.size(13f, 11.5f),
                fontFamily = s.family,
            )
        }
    }
}

/** Secondary reading and date on one line: "01:02:03 · 5月14日 周四 10:30". */
@Composable
private fun MetaLine(s: BodySpec, modifier: Modifier = Modifier) {
    // MetaLine also returns early when showDate is off. Callers check showDate themselves as well,
    // to skip the spacer that comes before it.
    if (!s.showDate) return
    val secondary = secondaryReading(s.timing, s.event.templateConfig.showSeconds)
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        // The dot separator appears only when there is a secondary reading, so a bare date line
        // has no leading dot.
        if (secondary.isNotEmpty()) {
            Text(secondary, color = s.tone.ink, fontSize = s.size(11.5f, 10.5f), fontFamily = DaymarkFonts.mono, maxLines = 1)
            Text("  ·  ", color = s.tone.muted, fontSize = s.size(11f, 10f))
        }
        Text(
            s.meta,
            color = s.tone.muted,
            fontSize = s.size(11.5f, 10.5f),
            letterSpacing = 0.3.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
private fun AccentBar(color: Color, width: Dp = 22.dp) {
    // A 2 dp high strip with 1 dp rounded ends, 22 dp wide unless a width is given.
    Box(Modifier.width(width).height(2.dp).background(color, RoundedCornerShape(1.dp)))
}

@Composable
private fun HeroBody(s: BodySpec, poster: Boolean = false, barUnder: Boolean = false) {
    Column(Modifier.fillMaxWidth()) {
        // Poster uses a larger title step than the other hero variants.
        TitleVerb(s, if (poster) s.size(17f, 15f) else s.size(15f, 13.5f))
        Spacer(Modifier.height(if (s.compact) 6.dp else 10.dp))
        // Poster pushes the number row to the end of the column; the others leave it at the start.
        NumberUnit(
            s,
            if (poster) s.number(64f, 46f) else s.number(56f, 40f),
            if (poster) Modifier.align(Alignment.End) else Modifier,
        )
        if (barUnder) {
            Spacer(Modifier.height(6.dp))
            AccentBar(s.mark)
        }
        if (s.showDate) {
            Spacer(Modifier.height(if (s.compact) 6.dp else 10.dp))
            MetaLine(s)
        }
    }
}

/** Stack layout on the day itself: 今天 heading, an accent bar, then the title set large. */
@Composable
private fun TodayHeading(s: BodySpec) {
    Column(Modifier.fillMaxWidth()) {
        Text("今天", color = s.tone.ink, fontSize = s.size(15f, 13.5f), fontWeight = FontWeight.SemiBold, fontFamily = s.family)
        Spacer(Modifier.height(8.dp))
        AccentBar(s.mark, 20.dp)
        Spacer(Modifier.height(10.dp))
        // The title is set in the display style at number size, so it follows the template scale.
        // It is capped at two lines.
        Text(
            s.event.title,
            color = s.tone.ink,
            style = displayStyle(s.family, s.number(32f, 24f)),
            fontWeight = FontWeight.SemiBold,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        if (s.showDate) {
            Spacer(Modifier.height(10.dp))
            MetaLine(s)
        }
    }
}

@Composable
private fun RingBody(s: BodySpec) {
    // The ring's box has a fixed size; the text column beside it takes the rest of the row.
    val diameter = if (s.compact) 76.dp else 104.dp
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(
                s.event.title,
                color = s.tone.ink,
                fontSize = s.size(15f, 13.5f),
                fontWeight = FontWeight.SemiBold,
                fontFamily = s.family,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(4.dp))
            Text(s.timing.verb, color = s.tone.muted, fontSize = s.size(11.5f, 10.5f))
            if (s.showDate) {
                Spacer(Modifier.height(8.dp))
                MetaLine(s)
            }
        }
        Spacer(Modifier.width(12.dp))
        Box(Modifier.size(diameter), contentAlignment = Alignment.Center) {
            val track = s.tone.line
            val arc = s.mark
            // Progress is clamped to 0..1, so out-of-range values neither overdraw nor draw
            // backwards.
            val progress = s.timing.progress.coerceIn(0f, 1f)
            Canvas(Modifier.matchParentSize()) {
                // The 2 dp stroke is inset by half its width, and the arc box shrinks by a full
                // stroke, so the ring fits inside the box.
                val stroke = 2.dp.toPx()
                val inset = stroke / 2f
                val box = Size(size.width - stroke, size.height - stroke)
                drawArc(track, 0f, 360f, false, Offset(inset, inset), box, style = Stroke(stroke))
                // Below 0.5% the round cap alone would still leave a dot, so nothing is drawn.
                if (progress > 0.005f) {
                    // The arc starts at 12 o'clock and sweeps clockwise by progress × 360°.
                    drawArc(arc, -90f, progress * 360f, false, Offset(inset, inset), box, style = Stroke(stroke, cap = StrokeCap.Round))
                }
            }
            // The number and unit are drawn over the canvas, centred in the same box.
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                ReadingValue(s.timing.primary, displayStyle(s.family, s.number(30f, 22f)).copy(color = s.tone.ink))
                if (s.timing.unit.isNotEmpty()) {
                    Text(s.timing.unit, color = s.tone.muted, fontSize = s.size(10.5f, 9.5f))
                }
            }
        }
    }
}

@Composable
private fun SplitBody(s: BodySpec) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            TitleVerb(s, s.size(15f, 13.5f))
            if (s.showDate) {
                Spacer(Modifier.height(6.dp))
                MetaLine(s)
            }
        }
        // A 1 dp vertical rule with 14 dp of padding on each side. Its height is fixed per size,
        // not measured from the neighbouring columns.
        Box(
            Modifier
                .padding(horizontal = 14.dp)
                .width(1.dp)
                .height(if (s.compact) 40.dp else 52.dp)
                .background(s.tone.line),
        )
        // The number keeps its own width on the right; the weighted left column shrinks to fit.
        NumberUnit(s, s.number(44f, 32f))
    }
}

/** Custom layout: the template's card rows, top to bottom. */
@Composable
private fun CardRows(s: BodySpec, rows: List<TemplateCardRow>) {
    // Rows are stacked with 4 dp between them. A row type not listed below renders nothing and
    // adds only the spacing.
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        for (row in rows) {
            when (row.t) {
                "name" -> CardText(s, row, s.event.title, secondary = false)
                "date" -> CardText(s, row, s.meta, secondary = true)
                "text" -> CardText(s, row, row.x, secondary = row.s == "xs" || row.s == "sm")
                "reading" -> CardReading(s, row)
                "band" -> CardBand(s, row)
                "divider" -> CardDivider(s.tone.line, row.d)
                "accent" -> Box(Modifier.padding(vertical = 4.dp)) { AccentBar(s.mark, 18.dp) }
                "spacer" -> Spacer(Modifier.height((rowSize(row.s, s).value * 0.6f).dp))
            }
        }
    }
}

/** Text size of a card row step; compact cards use 80% of it. */
private fun rowSize(size: String, s: BodySpec): TextUnit {
    val raw = when (size) {
        "xs" -> 11f
        "sm" -> 13.5f
        "lg" -> 24f
        "xl" -> 40f
        else -> 16.5f
    }
    // Compact takes 80% of the step, so "xl" becomes 32 sp.
    return (if (s.compact) raw * 0.8f else raw).sp
}

private fun alignOf(a: String): Alignment.Horizontal = when (a) {
    "center" -> Alignment.CenterHorizontally
    "end" -> Alignment.End
    else -> Alignment.Start
}

private fun textAlignOf(a: String): TextAlign = when (a) {
    "center" -> TextAlign.Center
    "end" -> TextAlign.End
    else -> TextAlign.Start
}

/** Bold rows take the accent; other secondary rows are muted. A highlighted row sits on a line-coloured pill. */
@Composable
private fun CardText(s: BodySpec, row: TemplateCardRow, text: String, secondary: Boolean) {
    // The bold flag wins over secondary: a bold row always takes the accent.
    val color = if (row.b) s.mark else if (secondary) s.tone.muted else s.tone.ink
    val base = Modifier.fillMaxWidth()
    Text(
        text,
        modifier = if (row.f) base.background(s.tone.line, RoundedCornerShape(6.dp)).padding(horizontal = 6.dp, vertical = 2.dp) else base,
        color = color,
        fontSize = rowSize(row.s, s),
        fontFamily = s.family,
        fontWeight = if (row.b) FontWeight.SemiBold else FontWeight.Normal,
        textAlign = textAlignOf(row.a),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

@Composable
private fun CardReading(s: BodySpec, row: TemplateCardRow) {
    val base = Modifier.fillMaxWidth()
    Column(
        if (row.f) base.background(s.tone.line, RoundedCornerShape(6.dp)).padding(horizontal = 6.dp, vertical = 2.dp) else base,
        horizontalAlignment = alignOf(row.a),
    ) {
        // The reading uses the row's size step times the template scale. "lg" at scale 1.1 gives
        // 26.4 sp, or about 21.1 sp when compact.
        NumberUnit(s, (rowSize(row.s, s).value * s.scale).sp)
    }
}

/**
 * The ticket band: an accent strip with the event name (band kind "name", or a template with a
 * band title) or the direction word such as 周四还有.
 */
@Composable
private fun CardBand(s: BodySpec, row: TemplateCardRow) {
    // A template with bandTitle set shows the event title in every band, whatever the row's kind.
    val text = if (row.x == "name" || s.event.templateConfig.bandTitle) s.event.title else bandDirection(s.timing, s.zone)
    Box(
        Modifier
            .fillMaxWidth()
            .background(s.mark, RoundedCornerShape(7.dp))
            .padding(horizontal = 8.dp, vertical = if (s.compact) 4.dp else 6.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text,
            color = bandInk(s.tone, s.mark),
            fontSize = rowSize(row.s, s) * 0.9f,
            fontWeight = FontWeight.SemiBold,
            fontFamily = s.family,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
private fun CardDivider(color: Color, dashed: Boolean) {
    Canvas(Modifier.fillMaxWidth().height(9.dp)) {
        val y = size.height / 2f
        if (dashed) {
            // Perforation: 3dp dashes with 5dp gaps and round caps.
            val w = 1.5.dp.toPx()
            // Each dash is 3 dp long, and the off interval adds the stroke width to the 5 dp gap.
            // Round caps extend each dash by half the stroke width at both ends, so the visible
            // gap stays close to 5 dp.
            drawLine(
                color, Offset(0f, y), Offset(size.width, y), w, StrokeCap.Round,
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(3.dp.toPx(), 5.dp.toPx() + w)),
            )
        } else {
            // A plain divider is a solid 1 dp line through the 9 dp row's middle.
            drawLine(color, Offset(0f, y), Offset(size.width, y), 1.dp.toPx())
        }
    }
}

/** 还有 / 已经 get the reference day's weekday in front; other verbs stay as they are. */
private fun bandDirection(timing: Timing, zone: TimeZone): String = when (timing.verb) {
    "还有", "已经" -> TimingCalculator.weekdayLabel(timing.referenceAt, zone) + timing.verb
    else -> timing.verb
}

/**
 * Band text colour: the card background when it reaches 3:1 against the strip, otherwise
 * whichever of ink and background contrasts more.
 */
private fun bandInk(tone: TemplateTone, strip: Color): Color {
    // Contrast ratio from relative luminance: (lighter + 0.05) / (darker + 0.05), ranging from 1
    // to 21. White on black gives 1.05 / 0.05 = 21.
    fun contrast(a: Color, b: Color): Float {
        val la = a.luminance()
        val lb = b.luminance()
        return (max(la, lb) + 0.05f) / (min(la, lb) + 0.05f)
    }
    // The background is made opaque so that its luminance describes the colour as it would be seen
    // on the strip.
    val bg = tone.background.copy(alpha = 1f)
    return when {
        // The background is preferred whenever it reaches 3:1, even if ink would contrast more.
        contrast(bg, strip) >= 3f -> bg
        // Below 3:1, ink is used when it contrasts at least as well as the background; on a tie,
        // ink wins.
        contrast(tone.ink, strip) >= contrast(bg, strip) -> tone.ink
        else -> bg
    }
}
