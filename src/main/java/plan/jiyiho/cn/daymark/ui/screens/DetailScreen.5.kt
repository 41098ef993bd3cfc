/*
 * Builds the event detail view as one layered composable: an optional cover photo backdrop, a
 * header with navigation and action buttons, and a content row holding the event card beside a
 * side column. Two remembered flags drive the screen. The fullscreen flag animates a 0 to 1
 * progress value that fades the backdrop and card pattern, squares the card corners and widens its
 * padding, and it also hides the header and the side column. The panelOpen flag shows the
 * background panel with theme chips and a template row. Widths under 760 dp switch to compact
 * spacing.
 */
package plan.jiyiho.cn.daymark.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.lerp
import androidx.compose.ui.unit.sp
import plan.jiyiho.cn.daymark.domain.DaymarkEvent
import plan.jiyiho.cn.daymark.domain.MediaItem
import plan.jiyiho.cn.daymark.domain.Timing
import plan.jiyiho.cn.daymark.ui.components.CircleIconButton
import plan.jiyiho.cn.daymark.ui.components.GhostButton
import plan.jiyiho.cn.daymark.ui.components.PhotoBackdrop
import plan.jiyiho.cn.daymark.ui.components.TemplateTone
import plan.jiyiho.cn.daymark.ui.components.cardPhotoTone
import plan.jiyiho.cn.daymark.ui.icons.DaymarkIcons
import plan.jiyiho.cn.daymark.ui.theme.DaymarkFonts

// Detail screen: photo backdrop, header row with actions, the event card and
// the side column with its buttons, background panel and notes.
@Composable
fun DetailScreen(
    event: DaymarkEvent,
    timing: Timing,
    tone: TemplateTone,
    cover: ImageBitmap?,
    media: MediaItem?,
    onBack: () -> Unit,
    onEdit: () -> Unit,
    onTogglePin: () -> Unit,
    onSaveImage: () -> Unit,
    onWallpaper: (() -> Unit)? = null,
    onToneChange: ((String?) -> Unit)? = null,
) {
    val fallbackTone = tone
    // Toggled only by the side column button; held by remember, so it resets to closed when the
    // screen leaves composition.
    val panelOpen = remember { mutableStateOf(false) }
    // Set to true only by the expand button in the header, and set back to false only by tapping
    // the card while in fullscreen.
    val fullscreen = remember { mutableStateOf(false) }
    BoxWithConstraints {
        // Example: at 600 dp wide the layout is compact and the column is 600 − 72 = 528 dp wide;
        // at 900 dp it is not compact and the column is a fixed 360 dp.
        val compact = maxWidth < 760.dp
        val columnWidth = if (compact) maxWidth - 72.dp else 360.dp
        val fullTransition = remember { Animatable(0f) }
        // Keyed on the flag, so each toggle cancels the running animation and restarts it from the
        // current value toward 1 or 0. Toggling midway reverses smoothly from the current
        // position.
        LaunchedEffect(fullscreen.value) {
            fullTransition.animateTo(
                targetValue = if (fullscreen.value) 1f else 0f,
                animationSpec = tween(
                    durationMillis = if (fullscreen.value) 1050 else 1050,
                    easing = FastOutSlowInEasing,
                ),
            )
        }
        // Reading the value here makes every animation frame recompose the lerped sizes and alphas
        // below. The value is 0 in the normal layout and 1 in full fullscreen.
        val fullProgress = fullTransition.value
        val backdrop = cover
        val backdropColor = tone.backgroundSecondary
        // Events without their own settings use BackdropDefaults, so the blur below always has a
        // starting value.
        val backdropSettings = event.backdropSettings ?: BackdropDefaults
        // The state is recreated, and seeded from the settings' blur, whenever the media item's
        // lemmaId changes.
        val backdropBlur = remember(media?.lemmaId) { mutableIntStateOf(backdropSettings.blur) }
        // Re-applies the settings' blur when the settings change while the lemmaId stays the same,
        // which the remember key above would not catch.
        LaunchedEffect(backdropSettings) { backdropBlur.intValue = backdropSettings.blur }
        // Starts at 0 again for each new lemmaId; it feeds both the card tone calculation and
        // MediaCanvas.
        val cardBlur = remember(media?.lemmaId) { mutableIntStateOf(0) }
        val topInset = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
        val headerHeight = 56.dp
        val headerPadding = if (compact) 16.dp else 24.dp
        val headerButtonBackground = tone.background.copy(alpha = 0.6f)
        val pagePadding = if (compact) 16.dp else 36.dp
        // Content begins below the status bar plus the 56 dp header, e.g. a 24 dp inset gives 80
        // dp. This top padding stays in place during fullscreen.
        val contentTop = topInset + headerHeight
        val contentBottom = 24.dp
        val contentSpacing = 32.dp
        val fontFamily: FontFamily = DaymarkFonts.display
        val coverModifier = Modifier

        // Deferred as a lambda and only invoked when panelOpen is true. Its Row, template row and
        // hint text are emitted into the side Column, so they stack with that column's 10 dp
        // spacing.
        val backgroundPanel: @Composable () -> Unit = {
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Selected when the event has no explicit theme, and tapping it sends null. Its
                // preview uses the tone passed in. If onToneChange is null, tapping does nothing.
                ThemeChip(
                    label = "跟随事件",
                    selected = event.theme == null,
                    tone = tone,
                    preview = fallbackTone,
                    onClick = { onToneChange?.invoke(null) },
                    modifier = Modifier.weight(1f),
                )
                // Selection compares each preset with the event's resolved theme, not with the raw
                // theme field.
                val activeTheme = event.resolvedTheme
                // FOCUS, NATURE and FOOD each get their own label, and any other preset falls to
                // the last branch. Each chip sends its preset's name.
                PRESET_THEMES.forEach { preset ->
                    ThemeChip(
                        label = when (preset) { DaymarkEventTheme.FOCUS -> "专注"; DaymarkEventTheme.NATURE -> "自然"; DaymarkEventTheme.FOOD -> "美食"; else -> "经典" },
                        selected = activeTheme == preset,
                        tone = tone,
                        preview = preset.theme,
                        onClick = { onToneChange?.invoke(preset.name) },
                        modifier = Modifier.weight(1f),
                    )
                }
            }

            val templateModifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState()) then
                    Modifier
            BackdropTemplateRow(
                activeTemplate = event.templateId,
                tone = event.resolvedTheme.theme,
                eventName = event.name,
                eventDate = event.targetDate,
                modifier = templateModifier,
                onTemplateSelect = { templateId ->
                    event.templateId = if (event.templateId == templateId) null else templateId
                },
                onToneSelect = { index ->
                    PRESET_THEMES.getOrNull(index)?.let { theme -> onToneChange?.invoke(theme.name) }
                },
                onArtParamsChange = {},
            )

            Text(
                text = "收起时拖动可调整照片，缩放可裁切。",

                color = tone.ink,
                fontSize = 11.sp,
            )
        }

        // The backdrop is drawn only when a cover exists and fades to fully transparent as
        // fullProgress reaches 1. With no cover, nothing is drawn behind the layout.
        if (backdrop != null) {
            PhotoBackdrop(
                bitmap = backdrop,
                tint = backdropColor,
                blur = backdropBlur.intValue,
                modifier = Modifier.matchParentSize().alpha(1f - fullProgress),
            )
        }

        // The header switches on the flag, not on the animated progress. It vanishes at once on
        // entering fullscreen and reappears at once on leaving, while the card is still animating.
        if (!fullscreen.value) {
            // A gradient from the backdrop color to transparent over the status bar and header
            // height keeps the header readable above the photo.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(headerHeight + topInset)
                    .background(
                        Brush.verticalGradient(
                            listOf(backdropColor, backdropColor.copy(alpha = 0f)),
                        )
                    ),
            )
            // Centers the wordmark and lays the full-width action row over it in the same box.
            Box(
                Modifier.fillMaxWidth().padding(top = topInset).height(headerHeight),
                contentAlignment = Alignment.Center,
            ) {
                // Wordmark: app title aligned by baseline with the small latin label
                Row {
                    // alignByBaseline on both texts and the spacer lines up the 13 sp and 7 sp
                    // labels on one baseline instead of centering them.
                    Text(
                        "时迹",
                        modifier = Modifier.alignByBaseline(),
                        color = tone.ink.copy(alpha = 0.66f),
                        fontSize = 13.sp,
                        fontFamily = DaymarkFonts.display,
                        letterSpacing = 2.sp,
                    )
                    Spacer(Modifier.width(5.dp).alignByBaseline())
                    Text(
                        "DAYMARK",
                        modifier = Modifier.alignByBaseline(),
                        color = tone.ink.copy(alpha = 0.42f),
                        fontSize = 7.sp,
                        letterSpacing = 2.sp,
                    )
                }
                // SpaceBetween pushes the back button to the start and the action group to the
                // end.
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = headerPadding),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    CircleIconButton(
                        icon = DaymarkIcons.back,
                        label = "返回",
                        onClick = onBack,
                        iconTint = tone.ink.copy(alpha = 0.9f),
                        fill = headerButtonBackground,
                        selectedFill = tone.background,
                    )
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // This button is the only way into fullscreen.
                        CircleIconButton(DaymarkIcons.expand, "全屏查看", onClick = { fullscreen.value = true }, iconTint = tone.ink.copy(alpha = 0.9f), fill = headerButtonBackground, selectedFill = tone.background)
                        // The label and the selected state read event.pinned, so they change only
                        // after the caller updates the event and this screen recomposes.
                        CircleIconButton(DaymarkIcons.pin, if (event.pinned) "取消置顶" else "置顶", onTogglePin, selected = event.pinned, iconTint = tone.ink.copy(alpha = 0.9f), fill = headerButtonBackground, selectedFill = tone.background)
                        CircleIconButton(DaymarkIcons.edit, "编辑", onEdit, iconTint = tone.ink.copy(alpha = 0.9f), fill = headerButtonBackground, selectedFill = tone.background)
                    }
                }
            }
        }

        // The weighted card shares this row with the fixed-width column. When the column is
        // removed in fullscreen, the card fills the whole row.
        Row(
            Modifier
                .fillMaxSize()
                .padding(start = pagePadding, top = contentTop, end = pagePadding, bottom = contentBottom),
            horizontalArrangement = Arrangement.spacedBy(contentSpacing),
        ) {
            // When coverAsCard is set, the cover only tints the card and is not shown as content.
            // The cover goes to either cardBitmap or contentCover, never both.
            val cardBitmap = if (event.coverAsCard) cover else null
            // cardPhotoTone is recomputed only when the bitmap, the card blur or the fallback tone
            // changes. With no card bitmap, the card uses the fallback tone.
            val cardTone = remember(cardBitmap, cardBlur.intValue, fallbackTone) {
                cardBitmap?.let { cardPhotoTone(it, fallbackTone, cardBlur.intValue) } ?: fallbackTone
            }
            val contentCover = cover.takeIf { !event.coverAsCard }
            val hasCardCover = media != null && contentCover != null
            // Example at fullProgress 0.5: the radius is 12 dp, and in compact mode the horizontal
            // padding is lerp(36, 64) = 50 dp and the vertical padding is lerp(30, 56) = 43 dp.
            val radius = lerp(24.dp, 0.dp, fullProgress)
            val shape = RoundedCornerShape(radius)
            val horizontalPadding = lerp(if (compact) 36.dp else 22.dp, 64.dp, fullProgress)
            val verticalPadding = lerp(if (compact) 30.dp else 16.dp, 56.dp, fullProgress)
            val cardModifier = Modifier
            // Clips to the animated shape, fills with the card tone, and fades the border out as
            // fullscreen progresses.
            BoxWithConstraints(
                cardModifier
                    .weight(1.35f).then(coverModifier)
                    .clip(shape)
                    .background(cardTone.background)
                    .border(1.dp, cardTone.line.copy(alpha = 1f - fullProgress), shape)
                    .then(
                        if (fullscreen.value) {
                            // In fullscreen the whole card is a tap target with no ripple, and a
                            // tap returns to the normal layout.
                            Modifier.clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null,
                            ) { fullscreen.value = false }
                        } else {
                            Modifier
                        }
                    ),
            ) {
                // The pattern is drawn first and fades out with progress, so in fullscreen only
                // the media canvas stays visible.
                BackdropPattern(
                    template = event.resolvedTheme.name,
                    colors = cardTone.toPatternColors(),
                    modifier = Modifier.matchParentSize().alpha(1f - fullProgress),
                )
                // Drawn above the pattern with the same animated shape and padding. It receives
                // contentCover, which is null whenever the cover is used as the card tone.
                MediaCanvas(
                    lemmaId = media?.lemmaId,
                    image = contentCover,
                    fallbackTone = fallbackTone,
                    contentTone = cardTone,
                    shape = shape,
                    coverBlurRadius = cardBlur.intValue,
                    fullscreen = fullscreen.value,
                    overlayPadding = CardOverlayPadding(horizontal = horizontalPadding, vertical = verticalPadding),
                    daymarkEvent = event,
                    timing = timing,
                    fontFamily = fontFamily,
                )
            }

            // Like the header, the side column follows the flag directly and is removed outright
            // during fullscreen.
            if (!fullscreen.value) {
                Column(Modifier.width(columnWidth), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
                    GhostButton("存为图片", onClick = onSaveImage, color = tone.ink, fill = headerButtonBackground)
                    // One button opens and closes the background panel, and its label shows which
                    // action a tap will take.
                    GhostButton(if (panelOpen.value) "收起面板" else "更换背景", onClick = { panelOpen.value = !panelOpen.value }, color = tone.ink, fill = headerButtonBackground)
                    // The wallpaper button appears only when the caller supplies a callback.
                    if (onWallpaper != null) {
                        GhostButton("投放背屏", onClick = onWallpaper, color = tone.ink, fill = headerButtonBackground)
                    }
                    if (panelOpen.value) {
                        backgroundPanel()
                    }
                    // Notes that are empty or only whitespace are not shown.
                    if (event.notes.isNotBlank()) {
                        Text(
                            event.notes,
                            color = tone.ink,
                            fontSize = 12.sp,
                            lineHeight = 19.sp,
                        )
                    }
                }
            }
        }
    }
}
