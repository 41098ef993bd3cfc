/*
 * Draws template previews in two sizes: a compact 58 × 60 switcher and a 112 dp tall tile. Both
 * get their colours from templateTone, using the theme read from LocalDaymark. Both pass the
 * template's layout, font and card to TemplateArt. Each wraps its content in pressable with a
 * remembered interaction source. They differ in corner radius, press scale and how selection is
 * shown.
 */
package plan.jiyiho.cn.daymark.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import plan.jiyiho.cn.daymark.domain.Template
import plan.jiyiho.cn.daymark.domain.TemplateGroups
import plan.jiyiho.cn.daymark.ui.theme.DaymarkColors
import plan.jiyiho.cn.daymark.ui.theme.DaymarkFonts
import plan.jiyiho.cn.daymark.ui.theme.LocalDaymark
import plan.jiyiho.cn.daymark.ui.theme.templateColor

/**
 * Each of the five palette slots goes through templateColor, paired with the matching slot of the
 * current theme colours.
 */
fun templateTone(template: Template, colors: DaymarkColors): TemplateTone = TemplateTone(
    background = templateColor(template.palette.background, colors.paper1),
    ink = templateColor(template.palette.ink, colors.ink0),
    muted = templateColor(template.palette.muted, colors.ink2),
    accent = templateColor(template.palette.accent, colors.accent),
    line = templateColor(template.palette.line, colors.line),
)

/** 迷你模板切换框 58 × 60。 */
@Composable
fun TemplateMini(
    template: Template,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val tone = templateTone(template, LocalDaymark.current)
    val shape = RoundedCornerShape(12.dp)
    // Only the border colour fades, over 160 ms, between ink when selected and line otherwise. The
    // width change from 1 dp to 1.5 dp is not animated.
    val border by animateColorAsState(
        if (selected) tone.ink else tone.line,
        tween(160),
        label = "miniBorder",
    )
    // remember keeps one interaction source across recompositions, so pressable keeps tracking the
    // same press state.
    val src = remember { MutableInteractionSource() }
    // Background and border come before padding in the chain, so the 7/8 dp inset sits inside the
    // border. The 60 dp height minus 16 dp of vertical padding leaves 44 dp for the art and the
    // label.
    Column(
        modifier = modifier
            .width(58.dp)
            .height(60.dp)
            .background(tone.background, shape)
            .border(if (selected) 1.5.dp else 1.dp, border, shape)
            .pressable(src, pressedScale = 0.94f, onClick = onClick)
            .padding(horizontal = 7.dp, vertical = 8.dp),
    ) {
        // weight(1f) gives the art whatever height the one-line name does not use.
        TemplateArt(
            layout = TemplateLayout.of(template.layout),
            tone = tone,
            font = DaymarkFonts.of(template.font),
            compact = true,
            modifier = Modifier.fillMaxWidth().weight(1f),
            card = template.card,
        )
        Text(text = template.name, color = tone.ink.copy(alpha = 0.62f), fontSize = 9.sp, maxLines = 1)
    }
}

/** 较大的模板方块。 */
@Composable
fun TemplateTile(
    template: Template,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val tone = templateTone(template, LocalDaymark.current)
    val shape = RoundedCornerShape(18.dp)
    val src = remember { MutableInteractionSource() }
    // The width comes from the caller's modifier. Only the 112 dp height is fixed here.
    Box(
        modifier = modifier
            .height(112.dp)
            .background(tone.background, shape)
            .border(1.dp, tone.line, shape)
            .semantics { this.selected = selected }
            .pressable(src, pressedScale = 0.985f, onClick = onClick),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier.fillMaxSize().padding(14.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The 112 dp height minus 28 dp of padding leaves 84 dp. The art takes a fixed 52 dp
            // of that, leaving 32 dp for the text below.
            TemplateArt(
                layout = TemplateLayout.of(template.layout),
                tone = tone,
                font = DaymarkFonts.of(template.font),
                compact = false,
                modifier = Modifier.fillMaxWidth().height(52.dp),
                card = template.card,
            )
            // The weighted spacer absorbs the leftover height, which pushes the name and group
            // label to the bottom edge.
            Spacer(Modifier.weight(1f))
            Text(template.name, color = tone.ink, fontSize = 12.5.sp, fontWeight = FontWeight.Medium, maxLines = 1)
            Spacer(Modifier.height(2.dp))
            // The group label is drawn in the muted tone with wide letter spacing and is not
            // limited to one line.
            Text(
                text = TemplateGroups.label(template.group),
                color = tone.muted,
                fontSize = 9.sp,
                letterSpacing = 1.4.sp,
            )
        }
    }
}
