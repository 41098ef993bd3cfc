package plan.jiyiho.cn.daymark.ui.screens

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import plan.jiyiho.cn.daymark.domain.DaymarkEvent
import plan.jiyiho.cn.daymark.domain.MediaItem
import plan.jiyiho.cn.daymark.ui.components.Eyebrow
import plan.jiyiho.cn.daymark.ui.components.Segmented
import plan.jiyiho.cn.daymark.ui.components.SegmentedTone
import plan.jiyiho.cn.daymark.ui.components.TemplateTone

/** Page and card background pickers, each followed by a blur row once a photo is in use. */
@Composable
private fun AppearanceControls(
    backgroundPhoto: MediaItem?,
    tone: TemplateTone,
    pageBlur: MutableIntState,
    onBlurCommit: (Boolean, Int) -> Unit,
    event: DaymarkEvent,
    coverPhoto: MediaItem?,
    cardBlur: MutableIntState,
    pagePickTarget: MutableState<*>,
    pageLoading: MutableState<Boolean>,
    pagePhotoLauncher: ManagedActivityResultLauncher<*, *>,
    onPageBackground: Function2<*, *, *>,
    context: Context,
    segmentedTone: SegmentedTone,
    cardPickTarget: MutableState<*>,
    cardLoading: MutableState<Boolean>,
    cardPhotoLauncher: ManagedActivityResultLauncher<*, *>,
    onCardBackground: Function3<*, *, *, *>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Eyebrow("页面", Modifier.width(34.dp), tone.ink.copy(alpha = 0.5f))
            Spacer(Modifier.width(10.dp))
            // The selected value is derived from backgroundPhoto, not stored. After
            // selectPageSource runs, the selector changes only once the parent passes a new photo.
            // The photo option's label also changes while a photo is present.
            Segmented(
                listOf("paper" to "纸色", "photo" to if (backgroundPhoto != null) "替换" else "照片"),
                if (backgroundPhoto != null) "photo" else "paper",
                { value ->
                    selectPageSource(
                        pagePhotoLauncher, backgroundPhoto, pagePickTarget, pageLoading,
                        onPageBackground, context, value,
                    )
                },
                Modifier.width(150.dp),
                tone = segmentedTone,
                onReselect = { value ->
                    reselectPageSource(pagePhotoLauncher, pagePickTarget, pageLoading, value)
                },
            )
            // pageLoading is set through selectPageSource and reselectPageSource. The spinner sits
            // beside the selector so the row's left alignment stays put.
            if (pageLoading.value) {
                Spacer(Modifier.width(10.dp))
                CircularProgressIndicator(
                    modifier = Modifier.size(14.dp),
                    color = tone.muted,
                    strokeWidth = 1.5.dp,
                )
            }
        }
        // The blur row appears only while a page photo is set. Clearing the photo hides the row
        // but keeps pageBlur's value.
        if (backgroundPhoto != null) {
            // Dragging writes only pageBlur for live feedback. onBlurCommit gets true here, which
            // marks the page blur; the card row passes false.
            BlurRow(
                pageBlur.intValue,
                tone.ink,
                tone.ink.copy(alpha = 0.22f),
                { pageBlur.intValue = it },
                { onBlurCommit(true, it) },
            )
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Eyebrow("卡片", Modifier.width(34.dp), tone.ink.copy(alpha = 0.5f))
            Spacer(Modifier.width(10.dp))
            // Card-source picks go through selectCardSource with the event and cover photo, unlike
            // the page picker.
            Segmented(
                listOf(
                    "paper" to "纸色",
                    "photo" to if (event.coverAsCard && coverPhoto != null) "替换" else "照片",
                ),
                if (event.coverAsCard && coverPhoto != null) "photo" else "paper",
                { value ->
                    selectCardSource(
                        event, cardPhotoLauncher, cardPickTarget, cardLoading, coverPhoto,
                        onCardBackground, context, value,
                    )
                },
                Modifier.width(150.dp),
                tone = segmentedTone,
                onReselect = { value ->
                    reselectCardSource(cardPhotoLauncher, cardPickTarget, cardLoading, value)
                },
            )
            if (cardLoading.value) {
                Spacer(Modifier.width(10.dp))
                CircularProgressIndicator(
                    modifier = Modifier.size(14.dp),
                    color = tone.muted,
                    strokeWidth = 1.5.dp,
                )
            }
        }
        // The card only counts as a photo when coverAsCard is set and a cover photo exists. A
        // cover photo alone leaves "paper" selected and hides this blur row. The same test drives
        // the card selector's value and label, so keep all three in step.
        if (event.coverAsCard && coverPhoto != null) {
            BlurRow(
                cardBlur.intValue,
                tone.ink,
                tone.ink.copy(alpha = 0.22f),
                { cardBlur.intValue = it },
                { onBlurCommit(false, it) },
            )
        }
    }
}
