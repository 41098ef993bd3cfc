/*
 * Draws a full-size card that fills its box with a photo backdrop, or a flat tone colour when
 * there is no photo. Over it, a right-hand column shows the event title and verb, a large primary
 * count with its unit, a secondary reading and date, a progress bar, and a brand footer. All
 * timing text comes from one TimingCalculator reading taken at `now` on each composition. Sizes
 * are given in design pixels against a fixed panel height and scaled to the measured height, so
 * the card keeps its proportions at any size.
 */
package plan.jiyiho.cn.daymark.rear

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn
import plan.jiyiho.cn.daymark.domain.DaymarkEvent
import plan.jiyiho.cn.daymark.domain.TimingCalculator
import plan.jiyiho.cn.daymark.ui.components.PhotoBackdrop
import plan.jiyiho.cn.daymark.ui.components.BrandMark
import plan.jiyiho.cn.daymark.ui.components.secondaryReading
import plan.jiyiho.cn.daymark.ui.components.TemplateTone
import plan.jiyiho.cn.daymark.ui.theme.DaymarkFonts

/**
 * Reference panel height in design pixels; every value passed to x() and f() below is measured
 * against it.
 */
private const val DESIGN_PANEL_H = 572f

@Composable
fun RearFullCard(
    event: DaymarkEvent,
    now: Long,
    bitmap: ImageBitmap?,
    tone: TemplateTone,
    family: FontFamily,
    splitFraction: Float,
    modifier: Modifier = Modifier,
) {
    val timing = TimingCalculator.of(event, now)
    val zone = TimingCalculator.zoneOf(event.timezone)
    val photoBlur = event.cardPhotoBlur
    BoxWithConstraints(modifier = modifier.fillMaxSize()) {
        val d = LocalDensity.current
        // Ratio of real to design height; for example, a panel measured at 1144 px gives scale 2,
        // so x(40f) becomes 80 px expressed in dp.
        val scale = with(d) { maxHeight.toPx() } / DESIGN_PANEL_H
        // Design px -> Dp/Sp scaled to the real panel height.
        val x = remember(d, scale) { { v: Float -> with(d) { (v * scale).toDp() } } }
        // Dividing by density times fontScale makes the sp value render at exactly v*scale pixels
        // whatever the user's font-size setting; with density 2, fontScale 1.5 and scale 2, f(44f)
        // gives about 29.3 sp, which renders at 88 px.
        val f = remember(scale, d) { { v: Float -> ((v * scale) / (d.density * d.fontScale)).sp } }

        // Full-bleed backdrop.
        if (bitmap != null) {
            PhotoBackdrop(bitmap, tone.background, Modifier.matchParentSize(), photoBlur)
        } else {
            Box(Modifier.matchParentSize().background(tone.background))
        }

        // Content panel on the right, starting at [splitFraction].
        val leftW = (splitFraction.coerceIn(0.1f, 0.6f) * 1000f).roundToInt() / 1000f
        Row(Modifier.matchParentSize()) {
            Spacer(Modifier.fillMaxHeight().weight(leftW))
            Column(
                Modifier
                    .fillMaxHeight()
                    .weight(1f - leftW)
                    .padding(
                        start = x(40f),
                        top = x(56f),
                        end = x(56f),
                        bottom = x(48f),
                    ),
                verticalArrangement = Arrangement.Top,
            ) {
                // A blank title falls back to a fixed placeholder so the row is never empty.
                val title = event.title.ifBlank { "未命名" }
                Row {
                    // weight with fill = false lets a long title shrink and ellipsize while the
                    // verb keeps its space; baseline alignment lines up the two font sizes.
                    Text(
                        title,
                        modifier = Modifier.weight(1f, fill = false).alignByBaseline(),
                        color = tone.ink,
                        fontSize = f(44f),
                        fontWeight = FontWeight.Bold,
                        fontFamily = family,
                        letterSpacing = 0.045.em,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                    Spacer(Modifier.width(x(16f)))
                    Text(
                        timing.verb,
                        modifier = Modifier.alignByBaseline(),
                        color = tone.muted,
                        fontSize = f(26f),
                        fontFamily = family,
                        maxLines = 1,
                    )
                }

                Row(Modifier.padding(top = x(26f))) {
                    // A line height smaller than the font size tightens the box around the large
                    // number.
                    Text(
                        timing.primary,
                        modifier = Modifier.alignByBaseline(),
                        color = tone.ink,
                        fontSize = f(170f),
                        fontWeight = FontWeight.W500,
                        fontFamily = DaymarkFonts.display,
                        lineHeight = f(153f),
                        maxLines = 1,
                    )
                    // With no unit, both the gap and the unit text are skipped, so no stray space
                    // follows the number.
                    if (timing.unit.isNotEmpty()) {
                        Spacer(Modifier.width(x(12f)))
                        Text(
                            timing.unit,
                            modifier = Modifier.alignByBaseline(),
                            color = tone.muted,
                            fontSize = f(30f),
                            fontFamily = family,
                            maxLines = 1,
                        )
                    }
                }

                // When the secondary reading is empty, the separator dot and both of its spacers
                // are left out and only the date remains.
                val secondary = secondaryReading(timing, event.templateConfig.showSeconds)
                Row(Modifier.padding(top = x(30f))) {
                    if (secondary.isNotEmpty()) {
                        Text(
                            secondary,
                            modifier = Modifier.alignByBaseline(),
                            color = tone.ink,
                            fontSize = f(42f),
                            fontFamily = FontFamily.Monospace,
                            letterSpacing = 0.024.em,
                            maxLines = 1,
                        )
                        Spacer(Modifier.width(x(18f)))
                        Text(
                            "·",
                            modifier = Modifier.alignByBaseline(),
                            color = tone.muted,
                            fontSize = f(26f),
                        )
                        Spacer(Modifier.width(x(18f)))
                    }
                    // The reference instant is formatted in the event's own zone; dateFull selects
                    // the longer or shorter date form.
                    Text(
                        TimingCalculator.dateOf(timing.referenceAt, zone, event.templateConfig.dateFull),
                        modifier = Modifier.alignByBaseline(),
                        color = tone.muted,
                        fontSize = f(28f),
                        fontFamily = family,
                        letterSpacing = 0.036.em,
                        maxLines = 1,
                    )
                }

                // Padding comes before height, so the top gap sits outside and the clipped,
                // coloured track is exactly x(5f) tall.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .padding(top = x(34f))
                        .height(x(5f))
                        .clip(RoundedCornerShape(x(3f)))
                        .background(tone.line),
                ) {
                    // Progress is clamped because fillMaxWidth rejects fractions outside 0..1; a
                    // progress of 0.25 fills a quarter of the track.
                    Box(
                        Modifier
                            .fillMaxWidth(timing.progress.coerceIn(0f, 1f))
                            .fillMaxHeight()
                            .background(tone.accent),
                    )
                }

                // This weighted spacer takes all the leftover height, pushing the brand row down
                // to the bottom padding.
                Spacer(Modifier.weight(1f))

                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Both colours of the mark use ink, so it matches the text beside it.
                    BrandMark(markSize = x(30f), accentColor = tone.ink, lineColor = tone.ink)
                    Spacer(Modifier.width(x(12f)))
                    Text(
                        "时迹",
                        color = tone.ink,
                        fontSize = f(24f),
                        fontFamily = DaymarkFonts.display,
                        letterSpacing = 0.167.em,
                    )
                    Spacer(Modifier.width(x(10f)))
                    // The Latin wordmark is drawn at 55% of the ink alpha so it reads as secondary
                    // to the larger name.
                    Text(
                        "DAYMARK",
                        color = tone.ink.copy(alpha = 0.55f),
                        fontSize = f(13f),
                        fontFamily = FontFamily.SansSerif,
                        letterSpacing = 0.3.em,
                    )
                }
            }
        }
    }
}
