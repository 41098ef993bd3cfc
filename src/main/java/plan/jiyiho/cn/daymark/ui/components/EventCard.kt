/*
 * Draws one DaymarkEvent as a rounded card that shows either a one-line row (RowBody) or a
 * template layout (TemplateBody), chosen by large. Corner radius, inner padding, bottom gap,
 * overall size and the switch between the two bodies are all animated, so toggling compact or
 * large morphs the card instead of snapping it. A photo either fills the card behind the text,
 * with its colours sampled from the photo, or sits under the text area. An ended event with
 * showSeal set gets a gold border, a seal badge pinned to the top-right corner and an optional
 * note. displayStyle is the shared text style for the large numbers.
 */
package plan.jiyiho.cn.daymark.ui.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import plan.jiyiho.cn.daymark.domain.DaymarkEvent
import plan.jiyiho.cn.daymark.domain.Timing
import plan.jiyiho.cn.daymark.ui.pressHaptic
import plan.jiyiho.cn.daymark.ui.theme.DaymarkFonts
import plan.jiyiho.cn.daymark.ui.theme.LocalDaymark
import plan.jiyiho.cn.daymark.ui.theme.easeOut
import plan.jiyiho.cn.daymark.ui.theme.easeSettle

/**
 * [DaymarkEvent] 的卡片。
 *
 * - **行布局 `large=false`**：左标题 + 右大数。
 * - **模板布局 `large=true`**：由 [TemplateBody] 绘制的模板大数字布局。
 * - **照片填充 `photoInside=true`**：照片作卡片填充，字色按照片取色。
 * - **照片在下 `photoInside=false`**：照片画于信息区之下。
 */
@Composable
fun EventCard(
    event: DaymarkEvent,
    timing: Timing,
    large: Boolean,
    onClick: (() -> Unit)?,
    modifier: Modifier = Modifier,
    /** 卡片照片，按 [photoInside] 作填充或画于下方。 */
    photo: ImageBitmap? = null,
    photoInside: Boolean = false,
    /** 照片遮罩强度，同时用于照片取色。 */
    scrim: Int = 40,
    /** 紧凑尺寸：更小的圆角与内边距，卡片间无间距。 */
    compact: Boolean = false,
    /** 事件已结束时：金色描边 + 右上角「已结束」封条。 */
    showSeal: Boolean = false,
    /** 显示封条时，正文右下的备注，空则省略。 */
    note: String? = null,
    /** 外框脉冲：卡片外 4dp 处画 2dp 强调色描边。 */
    pulse: Boolean = false,
    /** 挂在尺寸动画之后、裁切之前的修饰。 */
    contentModifier: Modifier = Modifier,
) {
    // The palette comes from the composition local, and the tone comes from the event. Both feed
    // every colour below.
    val c = LocalDaymark.current
    val tone = eventTone(event, c)
    val family = DaymarkFonts.of(event.templateConfig.font)
    val interaction = remember { MutableInteractionSource() }
    // The same interaction source is passed to pressable further down, so the haptic fires for the
    // same presses that scale the card. It is switched off when the card is not clickable.
    pressHaptic(interaction, onClick != null)
    // 已结束的事件才显示封条。
    val showEndedSeal = showSeal && timing.status == Timing.Status.ENDED

    // 布局切换时圆角、内边距、间距平滑过渡（EaseOut）。
    val morphSpec = tween<Dp>(240, easing = easeOut)
    // The pulse outline reads this target value rather than the animated cornerRadius, so during a
    // morph the outline already has its final radius.
    val cornerTarget = if (compact) 14.dp else 24.dp
    val cornerRadius by animateDpAsState(cornerTarget, morphSpec, label = "cardRadius")
    // compact is checked before large, so a card that is both compact and large gets 14dp.
    val innerPadding by animateDpAsState(
        when {
            compact -> 14.dp
            large -> 22.dp
            else -> 18.dp
        },
        morphSpec,
        label = "cardInnerPad",
    )
    // This is applied as bottom padding outside the clip, so it spaces stacked cards apart.
    // Compact cards have no gap, for example 0dp versus 14dp for large and 10dp for row.
    val cardGap by animateDpAsState(if (compact) 0.dp else if (large) 14.dp else 10.dp, morphSpec, label = "cardGap")
    val shape = RoundedCornerShape(cornerRadius)
    // When a photo is present, exactly one of inside or below is non-null, chosen by photoInside.
    // Without a photo, both are null.
    val inside = photo?.takeIf { photoInside }
    val below = photo?.takeIf { !photoInside }
    // 照片填充时按照片取色，取不到则沿用事件色调。
    val insideTone = remember(inside, scrim, tone) {
        // Keying remember on the photo, scrim and tone means the photo is sampled again only when
        // one of these changes, not on every recomposition.
        inside?.let { cardPhotoTone(it, tone, scrim) } ?: tone
    }
    // 显示封条时描边取金色，否则沿用色调描边。
    val border = if (showEndedSeal) c.goldLine else insideTone.line

    // Modifier order matters. The gap and the pulse outline come before clip, so they are not cut
    // off. Background and border are drawn inside the clipped shape. The press scaling wraps
    // everything after it.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(bottom = cardGap)
            // 脉冲外框：卡片外 4dp 处画 2dp 强调色描边，画在 clip 之前以免被裁掉。
            .let { base ->
                if (!pulse) base else base.drawWithContent {
                    // The content is drawn first so the outline paints over it.
                    drawContent()
                    val out = 4.dp.toPx()
                    val sw = 2.dp.toPx()
                    // A stroke is centred on its path, so half the stroke width is added. With 4dp
                    // out and a 2dp stroke, the path sits 5dp out and the stroke's inner edge
                    // lands exactly 4dp outside the card.
                    val inset = out + sw / 2f
                    // The corner radius grows by the same inset so the outline stays concentric
                    // with the card corners.
                    drawRoundRect(
                        color = c.accent,
                        topLeft = Offset(-inset, -inset),
                        size = Size(size.width + inset * 2f, size.height + inset * 2f),
                        cornerRadius = CornerRadius(cornerTarget.toPx() + inset),
                        style = Stroke(sw),
                    )
                }
            }
            // 展开/收起时尺寸平滑过渡。
            .animateContentSize(animationSpec = tween(240, easing = easeOut))
            .then(contentModifier)
            .clip(shape)
            .background(insideTone.background, shape)
            .border(1.dp, border, shape)
            // 可点击时按压缩放至 0.985。
            .then(
                if (onClick != null) Modifier.pressable(interaction, 0.985f) { onClick() }
                else Modifier
            ),
    ) {
        // The photo is emitted first, so it lies under the columns. matchParentSize takes the
        // card's measured size without changing it. The photo gets the event's own background and
        // scrim, not the sampled tone.
        if (inside != null) {
            CardPhotoInside(
                inside,
                tone.background,
                scrim,
                insideTone.line,
                shape,
                Modifier.matchParentSize(),
            )
        }
        Column(modifier = Modifier.fillMaxWidth()) {
            // innerPadding wraps only the text area. The below-photo sits outside it and spans the
            // card's full width.
            Column(modifier = Modifier.padding(innerPadding)) {
                // 行⇄模板切换：淡入 + 缩放进入，淡出离开。
                AnimatedContent(
                    targetState = large,
                    transitionSpec = {
                        (
                                fadeIn(tween(200, delayMillis = 40, easing = easeOut), initialAlpha = 0f) +
                                        scaleIn(tween(260, easing = easeOut), initialScale = 0.965f)
                                ) togetherWith
                                fadeOut(tween(130, easing = easeSettle), targetAlpha = 0f)
                    },
                    label = "cardLayout",
                ) { isLarge ->
                    if (isLarge) {
                        // The sixth argument is true only when there is no below-photo and no
                        // seal. The seventh passes the gold colour only while the seal shows.
                        TemplateBody(
                            event,
                            timing,
                            insideTone,
                            family,
                            compact,
                            below == null && !showEndedSeal,
                            if (showEndedSeal) c.gold else null,
                        )
                    } else {
                        // The row body ignores compact, the seal and the photo position. Only its
                        // colours follow the sampled tone.
                        RowBody(event, timing, insideTone, family)
                    }
                }
                // 显示封条时，备注靠右单独占一行。
                if (showEndedSeal && !note.isNullOrBlank()) {
                    // Since isNullOrBlank has a contract, note is smart-cast to a non-null String
                    // inside this block.
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                        horizontalArrangement = Arrangement.End,
                        verticalAlignment = Alignment.Top,
                    ) {
                        Text(
                            note,
                            color = insideTone.muted,
                            fontSize = 10.5.sp,
                            fontFamily = DaymarkFonts.mono,
                        )
                    }
                }
            }
            if (below != null) {
                // inside is null here, so insideTone equals tone and the divider line matches the
                // card border.
                CardPhotoBelow(below, tone.line)
            }
        }
        // Emitted last, so the badge overlays the top-right corner above both the text and any
        // filling photo.
        if (showEndedSeal) {
            EndedSeal(Modifier.align(Alignment.TopEnd).padding(top = 10.dp, end = 11.dp))
        }
    }
}

/** 「已结束」封条：金色描边 + 金色小字。 */
@Composable
private fun EndedSeal(modifier: Modifier = Modifier) {
    val c = LocalDaymark.current
    val shape = RoundedCornerShape(4.dp)
    // The outer 2dp top padding sits before the clip and border, so it shifts the badge down. The
    // padding after the border is the space between the border and the text.
    Box(
        modifier = modifier
            .padding(top = 2.dp)
            .clip(shape)
            .border(1.dp, c.goldLine, shape)
            .padding(horizontal = 5.dp, vertical = 2.dp),
    ) {
        Text(
            "已结束",
            color = c.gold,
            fontSize = 9.5.sp,
            fontWeight = FontWeight.Medium,
            letterSpacing = 1.5.sp,
            maxLines = 1,
        )
    }
}

/** 行布局：左侧标题与动词，右侧大数与单位。 */
@Composable
private fun RowBody(event: DaymarkEvent, timing: Timing, tone: TemplateTone, family: FontFamily) {
    // Both halves align to the bottom, so the title line and the large number share a bottom edge.
    Row(verticalAlignment = Alignment.Bottom) {
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.Bottom) {
                // With fill set to false, the title can shrink and ellipsize when space runs short
                // but never stretches. This keeps the verb right after the title instead of pushed
                // to the edge.
                Text(
                    text = event.title,
                    modifier = Modifier.weight(1f, fill = false).alignByBaseline(),
                    color = tone.ink,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The verb is omitted when timing.today is true, leaving the title alone on the
                // left.
                if (!timing.today) {
                    Spacer(Modifier.width(6.dp).alignByBaseline())
                    Text(
                        text = timing.verb,
                        modifier = Modifier.alignByBaseline(),
                        color = tone.muted,
                        fontSize = 11.sp,
                        maxLines = 1,
                    )
                }
            }
        }
        Spacer(Modifier.width(14.dp))
        Row(verticalAlignment = Alignment.Bottom) {
            // The number uses the template font at 32sp through displayStyle, tinted with the
            // tone's ink colour.
            ReadingValue(
                timing.primary,
                displayStyle(family, 32.sp).copy(color = tone.ink),
            )
            Spacer(Modifier.width(5.dp))
            // The 3dp bottom padding lifts the small unit text off the shared bottom edge, so it
            // sits closer to the number's baseline.
            Text(
                text = timing.unit,
                modifier = Modifier.padding(bottom = 3.dp),
                color = tone.muted,
                fontSize = 12.sp,
            )
        }
    }
}

/** 模板级数字样式：行高为字号的 0.95 倍，字距为字号的 -0.035 倍。 */
internal fun displayStyle(family: FontFamily, size: TextUnit) = TextStyle(
    fontSize = size,
    fontWeight = FontWeight.Normal,
    fontFamily = family,
    letterSpacing = (size.value * -0.035f).sp,
    lineHeight = size * 0.95f,
)
