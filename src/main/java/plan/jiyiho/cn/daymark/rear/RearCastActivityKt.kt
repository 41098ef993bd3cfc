/*
 * Renders a cast payload as one full-screen card inside the app theme, with colours taken from the
 * event and, once the cover photo loads, from the photo; a tap anywhere calls onTapOut.
 */
package plan.jiyiho.cn.daymark.rear

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import plan.jiyiho.cn.daymark.ui.rememberNow
import plan.jiyiho.cn.daymark.ui.components.cardPhotoTone
import plan.jiyiho.cn.daymark.ui.components.eventTone
import plan.jiyiho.cn.daymark.ui.components.rememberPhoto
import plan.jiyiho.cn.daymark.ui.theme.DaymarkFonts
import plan.jiyiho.cn.daymark.ui.theme.DaymarkTheme
import plan.jiyiho.cn.daymark.ui.theme.localDaymark

@Composable
internal fun RearCastContent(payload: RearCastActivity.CastPayload?, onTapOut: () -> Unit) {
    DaymarkTheme {
        // A null payload returns from the theme's content lambda, so only the empty theme is
        // composed.
        if (payload == null) return@DaymarkTheme
        val d = localDaymark.current
        val now = rememberNow()
        val tone = remember(payload.event, d) { eventTone(payload.event, d) }
        val photo = rememberPhoto(payload.coverFile, maxEdge = 1600)
        // While the photo is null, the card keeps the event tone; the keys recompute it when the
        // photo arrives or the blur setting changes.
        val cardTone = remember(photo, tone, payload.event.cardPhotoBlur) {
            if (photo != null) cardPhotoTone(photo, tone, payload.event.cardPhotoBlur) else tone
        }
        // The tap detector covers the whole screen.
        Box(
            Modifier.fillMaxSize().pointerInput(Unit) { detectTapGestures(onTap = { onTapOut() }) },
            contentAlignment = Alignment.TopStart
        ) {
            RearFullCard(payload.event, now, photo, cardTone, DaymarkFonts.of(payload.event.templateConfig.font), payload.leftInsetFrac)
        }
    }
}
