package plan.jiyiho.cn.daymark.ui.screens

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import plan.jiyiho.cn.daymark.domain.DaymarkEvent
import plan.jiyiho.cn.daymark.domain.MediaItem
import plan.jiyiho.cn.daymark.domain.Timing
import plan.jiyiho.cn.daymark.ui.components.CardPhotoBelow
import plan.jiyiho.cn.daymark.ui.components.CardPhotoInside
import plan.jiyiho.cn.daymark.ui.components.CircleIconButton
import plan.jiyiho.cn.daymark.ui.components.GhostButton
import plan.jiyiho.cn.daymark.ui.components.PhotoBackdrop
import plan.jiyiho.cn.daymark.ui.components.PhotoViewer
import plan.jiyiho.cn.daymark.ui.components.SegmentedTone
import plan.jiyiho.cn.daymark.ui.components.TemplateBody
import plan.jiyiho.cn.daymark.ui.components.TemplateTone
import plan.jiyiho.cn.daymark.ui.components.cardPhotoTone
import plan.jiyiho.cn.daymark.ui.components.photoAnchorKey
import plan.jiyiho.cn.daymark.ui.components.photoThumbAnchor
import plan.jiyiho.cn.daymark.ui.icons.DaymarkIcons
import plan.jiyiho.cn.daymark.ui.theme.DaymarkFonts

// Content of the detail screen's BoxWithConstraints: either the loading
// placeholder or the scrolling detail column with its card, actions and header.
@Composable
private fun BoxWithConstraintsScope.DetailContent(
    loading: Boolean,
    loadingContent: @Composable BoxWithConstraintsScope.() -> Unit,
    coverItem: MediaItem?,
    event: DaymarkEvent,
    coverBitmap: ImageBitmap?,
    backdropBitmap: ImageBitmap?,
    screenBackground: Color,
    scrollState: ScrollState,
    topInset: State<Dp>,
    backdropAlpha: MutableIntState,
    bottomInset: State<Dp>,
    tone: TemplateTone,
    cardModifier: Modifier,
    uiTone: TemplateTone,
    cardAlpha: MutableIntState,
    showViewer: MutableState<Boolean>,
    timing: Timing,
    fontFamily: FontFamily,
    onSaveImage: () -> Unit,
    hairline: Color,
    showBackdropOptions: MutableState<Boolean>,
    onCast: (() -> Unit)?,
    optionsItem: MediaItem?,
    onOptionsChange: Function2<*, *, *>,
    optionsState: MutableState<*>,
    optionsSelection: MutableState<*>,
    photoPicker: ManagedActivityResultLauncher<*, *>,
    onPhotoChosen: Function2<*, *, *>,
    context: Context,
    segmentedTone: SegmentedTone,
    pickerState: MutableState<*>,
    pickerSelection: MutableState<*>,
    filePicker: ManagedActivityResultLauncher<*, *>,
    onFileChosen: Function3<*, *, *, *>,
    onBack: () -> Unit,
    onTogglePin: () -> Unit,
    fullScreen: MutableState<Boolean>,
    onEdit: () -> Unit,
) {
    // While loading, only the placeholder is shown. The backdrop, card and top bar are all absent,
    // so the back button is not reachable until loading ends.
    if (loading) {
        loadingContent()
    } else {
        // top air shrinks when the card photo is outside the card
        val hasCoverImage = coverItem != null && !event.coverAsCard && coverBitmap != null
        // The extra top space animates over 220 ms. With a photo below the card it is only 6 dp
        // past the inset. Otherwise it is a tenth of the box height, e.g. 80 dp on an 800 dp tall
        // box.
        val topAir by animateDpAsState(
            topInset.value + (if (hasCoverImage) 6.dp else 0.1f * maxHeight), tween(220),
            label = "detailTopAir"
        )
        // Drawn first so it stays behind the detail column. matchParentSize lets it cover the box
        // without changing the box's measured size.
        if (backdropBitmap != null) {
            PhotoBackdrop(backdropBitmap, screenBackground, Modifier.matchParentSize(), backdropAlpha.intValue)
        }
        Column(Modifier.fillMaxSize().verticalScroll(scrollState)) {
            // The minimum height of one full box keeps short content filling the viewport. The top
            // padding follows the animated topAir.
            Column(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = maxHeight)
                    .padding(start = 20.dp, top = topAir, end = 20.dp, bottom = bottomInset.value),
                verticalArrangement = Arrangement.Top
            ) {
                // the photo is drawn inside the card or below it
                val insideBitmap = if (event.coverAsCard) coverBitmap else null
                // The tinted tone is recomputed only when the inside photo, the card alpha or the
                // base tone changes. Without an inside photo the card keeps the plain tone.
                val cardTone = remember(insideBitmap, cardAlpha.intValue, tone) {
                    insideBitmap?.let { cardPhotoTone(it, tone, cardAlpha.intValue) } ?: tone
                }
                // This is the mirror of insideBitmap, so at most one of the two is non-null and
                // the cover photo is never drawn both inside and below the card.
                val belowBitmap = if (event.coverAsCard) null else coverBitmap
                val photoBelow = coverItem != null && belowBitmap != null
                val shape = RoundedCornerShape(24.dp)
                Box(
                    cardModifier
                        .fillMaxWidth()
                        .clip(shape)
                        .background(cardTone.background)
                        .border(1.dp, cardTone.line, shape)
                ) {
                    // The photo goes first in the card box so the text column below is drawn on
                    // top of it.
                    if (insideBitmap != null) {
                        CardPhotoInside(
                            insideBitmap, tone.background, cardAlpha.intValue, cardTone.line, shape,
                            Modifier.matchParentSize()
                        )
                    }
                    Column(Modifier.fillMaxWidth()) {
                        // The bottom padding is 2 dp tighter when a photo follows the text.
                        Box(
                            Modifier.padding(
                                start = 24.dp, top = 26.dp, end = 24.dp,
                                bottom = if (photoBelow) 22.dp else 24.dp
                            )
                        ) {
                            TemplateBody(event, timing, cardTone, fontFamily, false, !photoBelow)
                        }
                        if (coverItem != null && belowBitmap != null) {
                            // tapping the photo below the card opens the viewer
                            val anchorKey = photoAnchorKey("moment-cover-" + event.id)
                            CardPhotoBelow(
                                belowBitmap, tone.line, Modifier.photoThumbAnchor(anchorKey),
                                { showViewer.value = true }
                            )
                            // The viewer lives inside this branch. If the photo moves into the
                            // card or the bitmap goes null, the viewer disappears even while
                            // showViewer is still true.
                            if (showViewer.value) {
                                PhotoViewer(belowBitmap, anchorKey) { showViewer.value = false }
                            }
                        }
                    }
                }
                // Notes that are empty or only whitespace take no space at all.
                if (event.notes.isNotBlank()) {
                    Text(
                        event.notes, Modifier.padding(start = 4.dp, top = 26.dp), color = uiTone.ink,
                        fontSize = 14.sp, lineHeight = 24.5.sp
                    )
                }
                Row(
                    Modifier.padding(start = 4.dp, top = 26.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    GhostButton("存为图片", onSaveImage, color = uiTone.ink, hairline = hairline)
                    GhostButton(
                        "更换背景", { showBackdropOptions.value = !showBackdropOptions.value },
                        color = uiTone.ink, hairline = hairline
                    )
                    // The cast button appears only when a cast action is supplied.
                    onCast?.let {
                        GhostButton("投放背屏", it, color = uiTone.ink, hairline = hairline)
                    }
                }
                // This panel opens and closes with the 「更换背景」 button above, which flips
                // showBackdropOptions.
                AnimatedVisibility(
                    visible = showBackdropOptions.value,
                    modifier = Modifier.padding(start = 4.dp, top = 12.dp)
                ) {
                    BackdropOptions(
                        optionsItem, uiTone, backdropAlpha, onOptionsChange, event, coverItem, cardAlpha,
                        optionsState, optionsSelection, photoPicker, onPhotoChosen, context, segmentedTone,
                        pickerState, pickerSelection, filePicker, onFileChosen
                    )
                }
            }
        }
        // This gradient comes after the scrolling column, so it is drawn over it. Content scrolled
        // under the top bar fades into the screen background instead of clashing with the buttons.
        Box(
            Modifier
                .align(Alignment.TopCenter)
                .fillMaxWidth()
                .height(84.dp)
                .background(Brush.verticalGradient(listOf(screenBackground, screenBackground.copy(alpha = 0f))))
        )

        // top bar: back + pin on the left, full-screen + edit on the right
        Box(
            Modifier.fillMaxWidth().padding(start = 20.dp, top = 6.dp, end = 20.dp),
            contentAlignment = Alignment.Center
        ) {
            Row(
                Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    CircleIconButton(
                        DaymarkIcons.back, "返回",
                        onClick = onBack, iconTint = uiTone.ink.copy(alpha = 0.9f), hairline = hairline,
                        fill = uiTone.background
                    )
                    // The accessibility label and selected state both follow event.pinned, so they
                    // switch together on each toggle.
                    CircleIconButton(
                        DaymarkIcons.pin, if (event.pinned) "取消置顶" else "置顶",
                        onClick = onTogglePin, selected = event.pinned, iconTint = uiTone.ink.copy(alpha = 0.9f),
                        hairline = hairline, fill = uiTone.background
                    )
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    CircleIconButton(
                        DaymarkIcons.expand, "全屏查看",
                        onClick = { fullScreen.value = true }, iconTint = uiTone.ink.copy(alpha = 0.9f),
                        hairline = hairline, fill = uiTone.background
                    )
                    CircleIconButton(
                        DaymarkIcons.edit, "编辑",
                        onClick = onEdit, iconTint = uiTone.ink.copy(alpha = 0.9f), hairline = hairline,
                        fill = uiTone.background
                    )
                }
                // the 「时迹 DAYMARK」 wordmark
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The two texts differ in size (15 sp and 8 sp). Aligning each on its
                    // baseline, spacer included, keeps them on one text line instead of centering
                    // their boxes.
                    Text(
                        "时迹", color = uiTone.ink.copy(alpha = 0.66f),
                        fontSize = 15.sp, fontFamily = DaymarkFonts.display, letterSpacing = 2.4.sp,
                        maxLines = 1, modifier = Modifier.alignByBaseline()
                    )
                    Spacer(Modifier.width(7.dp).alignByBaseline())
                    Text(
                        "DAYMARK", color = uiTone.ink.copy(alpha = 0.42f), fontSize = 8.sp, letterSpacing = 2.6.sp,
                        maxLines = 1, modifier = Modifier.alignByBaseline()
                    )
                }
            }
        }
    }
}
