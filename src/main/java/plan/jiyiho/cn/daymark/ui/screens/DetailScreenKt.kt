package plan.jiyiho.cn.daymark.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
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
import plan.jiyiho.cn.daymark.ui.components.PhotoViewer
import plan.jiyiho.cn.daymark.ui.components.TemplateBody
import plan.jiyiho.cn.daymark.ui.components.TemplateTone
import plan.jiyiho.cn.daymark.ui.components.photoAnchorKey
import plan.jiyiho.cn.daymark.ui.components.photoThumbAnchor
import plan.jiyiho.cn.daymark.ui.theme.DaymarkFonts

// Lays out the detail content inside a box with constraints: the backdrop,
// the template body with the cover photo, and the footer.
@Composable
private fun BoxWithConstraintsScope.detailScreenContent(
    backdropBitmap: ImageBitmap?,
    tone: TemplateTone,
    inkTone: TemplateTone,
    cardShape: RoundedCornerShape,
    coverBitmap: ImageBitmap?,
    isCompact: Boolean,
    indexState: MutableIntState,
    expandedState: MutableState<Boolean>,
    horizontalPadding: Dp,
    verticalPadding: Dp,
    mediaItem: MediaItem?,
    event: DaymarkEvent,
    zoomedState: MutableState<Boolean>,
    timing: Timing,
    fontFamily: FontFamily,
    hideMeta: Boolean,
    alphaState: State<Float>
) {
    // This is drawn before the column, so it sits beneath it. matchParentSize fills the box
    // without changing the box's size.
    if (backdropBitmap != null) {
        CardPhotoInside(
            bitmap = backdropBitmap,
            tint = tone.background,
            blur = indexState.intValue,
            borderColor = inkTone.line,
            shape = cardShape,
            modifier = Modifier.matchParentSize(),
        )
    }
    val availableHeight = maxHeight
    // Width over height, with height held at 1 or more so an empty bitmap can't divide by zero.
    // The ratio is clamped to 0.45–3.0, and the height is capped at 62% of the box. E.g. 1000×2000
    // gives 0.5, so 360dp wide makes 720dp, capped to 496dp in an 800dp box.
    val cappedCoverHeight: Dp? = coverBitmap?.let { bitmap ->
        val imageAspect = (bitmap.width.toFloat() / bitmap.height.coerceAtLeast(1))
            .coerceIn(0.45f, 3.0f)
        (maxWidth / imageAspect).coerceAtMost(availableHeight * 0.62f)
    }
    // A cover takes precedence: SpaceBetween keeps the body at the top and pushes the photo to the
    // bottom. Without a cover, content is centred only when expanded or compact.
    val groupArrangement = when {
        cappedCoverHeight != null -> Arrangement.SpaceBetween
        expandedState.value || isCompact -> Arrangement.Center
        else -> Arrangement.Top
    }
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = groupArrangement,
        horizontalAlignment = Alignment.Start,
    ) {
        Box(
            modifier = Modifier.padding(
                horizontal = horizontalPadding,
                vertical = verticalPadding,
            ),
            contentAlignment = Alignment.TopStart,
        ) {
            TemplateBody(
                event = event,
                timing = timing,
                tone = inkTone,
                fontFamily = fontFamily,
                showDate = !hideMeta,
            )
        }
        // cappedCoverHeight is non-null whenever coverBitmap is. The repeated checks let all three
        // be used as non-null below.
        if (mediaItem != null && coverBitmap != null && cappedCoverHeight != null) {
            // The same key, built from the event id, goes to both the thumbnail anchor and the
            // viewer, so the viewer refers to this thumbnail.
            val coverViewerKey = photoAnchorKey("moment-cover-${event.id}")
            CardPhotoBelow(
                bitmap = coverBitmap,
                backgroundColor = tone.line,
                height = cappedCoverHeight,
                modifier = Modifier.photoThumbAnchor(coverViewerKey),
                onClick = { zoomedState.value = true },
            )
            // The viewer stays composed only while zoomed, and dismissing it clears that flag.
            if (zoomedState.value) {
                PhotoViewer(
                    bitmap = coverBitmap,
                    anchorKey = coverViewerKey,
                    onClose = { zoomedState.value = false },
                )
            }
        }
    }
    // The footer comes after the column, so it draws over it at the bottom edge. It fades with
    // alphaState.
    Row(
        modifier = Modifier
            .align(Alignment.BottomCenter)
            .padding(bottom = 26.dp)
            .alpha(alphaState.value),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            text = "时迹",
            modifier = Modifier.alignByBaseline(),
            color = inkTone.ink.copy(alpha = 0.62f),
            fontSize = 15.sp,
            fontFamily = DaymarkFonts.display,
            letterSpacing = 2.4.sp,
        )
        // The spacer also aligns by baseline, so it doesn't break the row's baseline alignment.
        Spacer(Modifier.width(7.dp).alignByBaseline())
        Text(
            text = "DAYMARK",
            modifier = Modifier.alignByBaseline(),
            color = inkTone.ink.copy(alpha = 0.38f),
            fontSize = 8.sp,
            letterSpacing = 2.6.sp,
        )
    }
}
