/*
 * Builds the cover controls on the detail screen: one row chooses plain paper or a photo for the
 * page, and another does the same for the card, each optionally followed by a blur slider. The
 * composable reads state holders owned by the caller (URI, busy flag and blur radius for each
 * target). It hands selections to private helpers that either launch the image picker or reset
 * that state and forward to the caller's callbacks. Blur drags write the radius holder directly,
 * while committed radii go through onBlurCommit, flagged true for the page and false for the card.
 */
package plan.jiyiho.cn.daymark.ui.screens

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import plan.jiyiho.cn.daymark.domain.DaymarkEvent
import plan.jiyiho.cn.daymark.domain.MediaItem
import plan.jiyiho.cn.daymark.ui.components.Eyebrow
import plan.jiyiho.cn.daymark.ui.components.HairlineSlider
import plan.jiyiho.cn.daymark.ui.components.Segmented
import plan.jiyiho.cn.daymark.ui.components.SegmentedTone
import plan.jiyiho.cn.daymark.ui.components.TemplateTone
import plan.jiyiho.cn.daymark.ui.theme.Tokens

/**
 * The page row counts as showing a photo whenever item is non-null, while the card row also needs
 * event.coverAsCard. The same condition picks the photo label, so the replace text appears exactly
 * when photo is the selected option.
 */
@Composable
private fun AnimatedVisibilityScope.DetailCoverSection(
    item: MediaItem?,
    tone: TemplateTone,
    paperBlur: MutableIntState,
    onBlurCommit: (paper: Boolean, radius: Int) -> Unit,
    event: DaymarkEvent,
    cardItem: MediaItem?,
    cardBlur: MutableIntState,
    paperUri: MutableState<Uri?>,
    paperBusy: MutableState<Boolean>,
    paperLauncher: ManagedActivityResultLauncher<Array<String>, List<@JvmWildcard @JvmSuppressWildcards Uri>>,
    onPaperPicked: (List<Uri>, String) -> Unit,
    appCtx: Context,
    segmentedTone: SegmentedTone,
    cardUri: MutableState<Uri?>,
    cardBusy: MutableState<Boolean>,
    cardLauncher: ManagedActivityResultLauncher<Array<String>, List<@JvmWildcard @JvmSuppressWildcards Uri>>,
    onCardPicked: (DaymarkEvent, List<Uri>, String) -> Unit,
) {
    // Two alpha levels of the template ink: 0.5 for the row labels and 0.22 for the blur slider
    // track and radius label.
    val menuTint = tone.ink.copy(alpha = 0.5f)
    val blurTint = tone.ink.copy(alpha = 0.22f)
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Eyebrow("页面", modifier = Modifier.width(34.dp), color = menuTint)
            Spacer(Modifier.width(10.dp))
            Segmented(
                options = listOf("paper" to "纸色", "photo" to if (item != null) "替换" else "照片"),
                selected = if (item != null) "photo" else "paper",
                onSelect = { v -> pickPaper(paperLauncher, item, paperUri, paperBusy, onPaperPicked, appCtx, v) },
                modifier = Modifier.width(150.dp),
                tone = segmentedTone,
                onReselect = { v -> resetPaperPick(paperLauncher, paperUri, paperBusy, v) },
            )
            // The spinner follows paperBusy, which pickPaper sets to true and resetPaperPick sets
            // back to false.
            if (isPaperBusy(paperBusy)) {
                Spacer(Modifier.width(10.dp))
                CircularProgressIndicator(
                    modifier = Modifier.size(14.dp), color = tone.muted, strokeWidth = 1.5.dp,
                )
            }
        }
        // The page blur slider is hidden while item is null, and its commits reach onBlurCommit
        // with paper set to true.
        if (item != null) {
            BlurRow(paperBlurRadius(paperBlur), tone.ink, blurTint,
                { setPaperBlurRadius(paperBlur, it) }, { onBlurCommit(true, it) })
        }

        Row(verticalAlignment = Alignment.CenterVertically) {
            Eyebrow("卡片", modifier = Modifier.width(34.dp), color = menuTint)
            Spacer(Modifier.width(10.dp))
            Segmented(
                options = listOf(
                    "paper" to "纸色",
                    "photo" to if (event.coverAsCard && cardItem != null) "替换" else "照片",
                ),
                // coverAsCard 开且有照片时为 photo，否则为 paper
                selected = if (event.coverAsCard && cardItem != null) "photo" else "paper",
                onSelect = { v -> pickCard(event, cardLauncher, cardUri, cardBusy, cardItem, onCardPicked, appCtx, v) },
                modifier = Modifier.width(150.dp),
                tone = segmentedTone,
                onReselect = { v -> resetCardPick(cardLauncher, cardUri, cardBusy, v) },
            )
            if (isCardBusy(cardBusy)) {
                Spacer(Modifier.width(10.dp))
                CircularProgressIndicator(
                    modifier = Modifier.size(14.dp), color = tone.muted, strokeWidth = 1.5.dp,
                )
            }
        }
        // Uses the same condition as the card row's selected option, so the card slider appears
        // only while photo is selected there; commits pass paper as false.
        if (event.coverAsCard && cardItem != null) {
            BlurRow(cardBlurRadius(cardBlur), tone.ink, blurTint,
                { setCardBlurRadius(cardBlur, it) }, { onBlurCommit(false, it) })
        }
    }
}

/**
 * Thin accessors over the caller's state holders. Reading value or intValue during composition
 * subscribes this scope, so the spinner and slider recompose when the holders change.
 */
private fun isPaperBusy(paperBusy: MutableState<Boolean>): Boolean = paperBusy.value

private fun isCardBusy(cardBusy: MutableState<Boolean>): Boolean = cardBusy.value

private fun paperBlurRadius(paperBlur: MutableIntState): Int = paperBlur.intValue

private fun cardBlurRadius(cardBlur: MutableIntState): Int = cardBlur.intValue

private fun setPaperBlurRadius(paperBlur: MutableIntState, r: Int) { paperBlur.intValue = r }

private fun setCardBlurRadius(cardBlur: MutableIntState, r: Int) { cardBlur.intValue = r }

private fun pickPaper(
    paperLauncher: ManagedActivityResultLauncher<Array<String>, List<@JvmWildcard @JvmSuppressWildcards Uri>>,
    item: MediaItem?,
    paperUri: MutableState<Uri?>,
    paperBusy: MutableState<Boolean>,
    onPaperPicked: (List<Uri>, String) -> Unit,
    appCtx: Context,
    v: String,
) {
    if (v == "photo") {
        if (item == null) {
            paperLauncher.launch(arrayOf("image/*"))
        } else {
            appCtx.let { ctx ->
                paperUri.value = null
                paperBusy.value = true
                Toast.makeText(ctx, "读取中…", Toast.LENGTH_SHORT).show()
            }
            onPaperPicked(listOf(Uri.EMPTY), "photo")
        }
    }
}

/**
 * Runs when the option already selected is tapped again. Photo reopens the picker so the image can
 * be replaced. Paper sets paperUri to Uri.EMPTY, not null as pickPaper does, and clears the busy
 * flag.
 */
private fun resetPaperPick(
    paperLauncher: ManagedActivityResultLauncher<Array<String>, List<@JvmWildcard @JvmSuppressWildcards Uri>>,
    paperUri: MutableState<Uri?>,
    paperBusy: MutableState<Boolean>,
    v: String,
) {
    if (v == "photo") paperLauncher.launch(arrayOf("image/*"))
    else {
        paperUri.value = Uri.EMPTY
        paperBusy.value = false
    }
}

/**
 * Card version of pickPaper, where having a photo means coverAsCard is on and cardItem exists. For
 * example, coverAsCard true with a null cardItem still opens the picker. Unlike the page row,
 * choosing paper forwards to onCardPicked with an empty list.
 */
private fun pickCard(
    event: DaymarkEvent,
    cardLauncher: ManagedActivityResultLauncher<Array<String>, List<@JvmWildcard @JvmSuppressWildcards Uri>>,
    cardUri: MutableState<Uri?>,
    cardBusy: MutableState<Boolean>,
    cardItem: MediaItem?,
    onCardPicked: (DaymarkEvent, List<Uri>, String) -> Unit,
    appCtx: Context,
    v: String,
) {
    if (v == "photo") {
        if (!(event.coverAsCard && cardItem != null)) {
            cardLauncher.launch(arrayOf("image/*"))
        } else {
            appCtx.let { ctx ->
                cardUri.value = null
                cardBusy.value = true
                Toast.makeText(ctx, "读取中…", Toast.LENGTH_SHORT).show()
            }
            onCardPicked(event, listOf(Uri.EMPTY), "photo")
        }
    } else onCardPicked(event, emptyList(), "paper") // 纸色 = 关卡片
}

/**
 * Same reselect handling as resetPaperPick, applied to the card's URI and busy holders.
 */
private fun resetCardPick(
    cardLauncher: ManagedActivityResultLauncher<Array<String>, List<@JvmWildcard @JvmSuppressWildcards Uri>>,
    cardUri: MutableState<Uri?>,
    cardBusy: MutableState<Boolean>,
    v: String,
) {
    if (v == "photo") cardLauncher.launch(arrayOf("image/*"))
    else {
        cardUri.value = Uri.EMPTY
        cardBusy.value = false
    }
}

/**
 * The slider works on radius / 24, and values coming back are multiplied by 24 and truncated by
 * toInt. Radius 12 shows at 0.5, and a drag to 0.49 yields 11 (11.76 truncated). Live values go to
 * onRadiusChange; the value given to the sixth argument is converted the same way and goes to
 * onCommit.
 */
@Composable
private fun BlurRow(
    radius: Int,
    ink: Color,
    tint: Color,
    onRadiusChange: (Int) -> Unit,
    onCommit: (Int) -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The 44 dp lead equals the 34 dp label plus the 10 dp gap in the rows above, so the
        // slider lines up under the segmented controls.
        Spacer(Modifier.width(44.dp))
        HairlineSlider(
            radius / 24f,
            { v -> onRadiusChange((v * 24f).toInt()) },
            Modifier.weight(1f),
            ink,
            tint,
            { onCommit((it * 24f).toInt()) },
        )
        Spacer(Modifier.width(10.dp))
        // Shows the current radius with a p suffix. The fixed 26 dp width keeps the weighted
        // slider the same length as the digit count changes.
        Eyebrow("${radius}p", modifier = Modifier.width(26.dp), color = tint)
        Text(
            "模糊",
            style = Tokens.Sans.copy(fontSize = 10.sp),
            color = ink.copy(alpha = 0.35f),
            modifier = Modifier.width(30.dp),
            textAlign = TextAlign.Center,
        )
    }
}
