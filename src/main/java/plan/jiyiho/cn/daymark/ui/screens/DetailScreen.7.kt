/*
 * Renders one event's detail view with two image slots, a backdrop and a daily card, each with
 * pick or clear buttons and a blur slider. A picked or cleared image is handed to onAddPhoto or
 * onUseEventPhotoForCard together with a completion callback, and that callback resets the slot's
 * busy flag. While a flag is set, further picks for that slot are ignored. Both blur values live
 * in local state seeded from the event, and every report through onBlurChange sends the pair, so
 * neither value is dropped.
 */
package plan.jiyiho.cn.daymark.ui.screens

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import plan.jiyiho.cn.daymark.data.MediaFiles
import plan.jiyiho.cn.daymark.domain.DaymarkEvent
import plan.jiyiho.cn.daymark.domain.MediaItem
import plan.jiyiho.cn.daymark.ui.components.Eyebrow
import plan.jiyiho.cn.daymark.ui.components.StrengthSlider

@Composable
fun DetailScreen(
    event: DaymarkEvent,
    photo: MediaItem?,
    dailyCardPhoto: MediaItem?,
    onBack: () -> Unit,
    onDelete: () -> Unit,
    onReplacePhoto: () -> Unit,
    onDeletePhoto: () -> Unit,
    onSaveDailyCard: () -> Unit,
    onAddPhoto: (MediaFiles.IncomingImage?, (Boolean) -> Unit) -> Unit,
    onUseEventPhotoForCard: (MediaFiles.IncomingImage?, Boolean, (Boolean) -> Unit) -> Unit,
    onBlurChange: (Int, Int) -> Unit,
    modifier: Modifier = Modifier,
    cardModifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Set while an image is being imported or cleared; a new pick is refused meanwhile.
    var backdropImporting by remember { mutableStateOf(false) }
    var backdropClearing by remember { mutableStateOf(false) }
    var cardImporting by remember { mutableStateOf(false) }
    var cardClearing by remember { mutableStateOf(false) }
    // Keyed on event.backdropBlur, so a changed value from the event reseeds the slider, while
    // local drags last until then. coerceIn keeps it in 0..100: for example, 140 becomes 100 and
    // -5 becomes 0.
    var backdropBlur by remember(event.backdropBlur) { mutableIntStateOf(event.backdropBlur.coerceIn(0, 100)) }
    var cardBlur by remember(event.cardBlur) { mutableIntStateOf(event.cardBlur.coerceIn(0, 100)) }

    // A null uri means the user cancelled, so nothing starts. Otherwise the busy flag is set
    // before the call and cleared in the callback whatever the outcome, and no toast is shown on
    // this path.
    val backdropPicker =
        rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
            if (uri != null) {
                backdropImporting = true
                onAddPhoto(MediaFiles.IncomingImage(uri = uri)) { backdropImporting = false }
            }
        }
    val cardPicker =
        rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
            if (uri != null) {
                cardImporting = true
                // The true flag marks this as setting a card image, while clearCardPhoto passes
                // false with a null image.
                onUseEventPhotoForCard(MediaFiles.IncomingImage(uri = uri), true) { cardImporting = false }
            }
        }

    // A null image passed to onAddPhoto is how the backdrop is removed. backdropClearing also dims
    // the whole column through contentAlpha until the callback returns.
    fun clearBackdrop() {
        backdropClearing = true
        onAddPhoto(null) { ok ->
            backdropClearing = false
            if (!ok) Toast.makeText(context, "操作失败", Toast.LENGTH_SHORT).show()
        }
    }

    fun clearCardPhoto() {
        cardClearing = true
        // A null image with false removes the card photo; only a false result shows the failure
        // toast.
        onUseEventPhotoForCard(null, false) { ok ->
            cardClearing = false
            if (!ok) Toast.makeText(context, "操作失败", Toast.LENGTH_SHORT).show()
        }
    }

    // Reuses the event photo for the card, or lets the user pick one when there is none.
    fun useCardPhoto() {
        // With no event photo there is nothing to reuse, so it falls back to the picker. It
        // returns either way, so the reuse call below never runs with photo null.
        if (photo == null) {
            if (!cardImporting && !cardClearing) {
                cardPicker.launch(
                    PickVisualMediaRequest(
                        ActivityResultContracts.PickVisualMedia.ImageOnly,
                    ),
                )
            }
            return
        }
        // A tap while another card operation runs is ignored.
        if (cardImporting || cardClearing) return
        cardImporting = true
        // Unlike clearCardPhoto, a null image here comes with true, asking the caller to reuse the
        // existing event photo for the card.
        onUseEventPhotoForCard(null, true) { ok ->
            cardImporting = false
            if (!ok) Toast.makeText(context, "操作失败", Toast.LENGTH_SHORT).show()
        }
    }

    // Only clearing dims the content, to 0.6; importing leaves it fully opaque.
    val contentAlpha by animateFloatAsState(
        if (backdropClearing || cardClearing) 0.6f else 1f,
        label = "contentAlpha",
    )
    // These spacers reserve room above the buttons. The backdrop takes 220dp when a photo exists
    // and 120dp otherwise; the card takes 180dp when coverAsCard is set and 120dp otherwise.
    val backdropHeight by animateDpAsState(if (photo != null) 220.dp else 120.dp, label = "backdropHeight")
    val cardHeight by animateDpAsState(if (event.coverAsCard) 180.dp else 120.dp, label = "cardHeight")

    Column(modifier = modifier.alpha(contentAlpha)) {
        // The gap between the two sections widens from 8dp to 16dp once a backdrop photo exists.
        val sectionGap by animateDpAsState(if (photo != null) 16.dp else 8.dp, label = "sectionGap")
        Spacer(Modifier.height(backdropHeight))

        // "photo" picks a new backdrop, any other key clears the current one.
        val onBackdropAction: (String) -> Unit = { key ->
            if (key == "photo") {
                if (!backdropImporting && !backdropClearing) {
                    backdropPicker.launch(
                        PickVisualMediaRequest(
                            ActivityResultContracts.PickVisualMedia.ImageOnly,
                        ),
                    )
                }
            } else if (photo != null) {
                clearBackdrop()
            }
        }
        // Shown only when there is no backdrop photo, so only the "photo" key does anything; any
        // other key is ignored.
        val onBackdropPickOnly: (String) -> Unit = { key ->
            if (key == "photo" && !backdropImporting && !backdropClearing) {
                backdropPicker.launch(
                    PickVisualMediaRequest(
                        ActivityResultContracts.PickVisualMedia.ImageOnly,
                    ),
                )
            }
        }
        Row {
            // With a photo both buttons show and go through onBackdropAction; without one, only
            // the pick button shows.
            if (photo != null) {
                TextButton(onClick = { onBackdropAction("photo") }) { Text("照片") }
                TextButton(onClick = { onBackdropAction("clear") }) { Text("清除") }
            } else {
                TextButton(onClick = { onBackdropPickOnly("photo") }) { Text("照片") }
            }
        }
        // The first lambda moves local state on each change. The second reports the new backdrop
        // value together with the current cardBlur, so the card setting is resent unchanged.
        BlurRow(
            backdropBlur,
            MaterialTheme.colorScheme.onSurface,
            MaterialTheme.colorScheme.primary,
            { backdropBlur = it },
            { onBlurChange(it, cardBlur) },
        )

        Spacer(Modifier.height(sectionGap))

        Column(modifier = cardModifier) {
            Spacer(Modifier.height(cardHeight))
            val onCardAction: (String) -> Unit = { key ->
                if (key == "photo") {
                    // With coverAsCard set, a tap always opens the picker for a fresh image.
                    // Otherwise useCardPhoto tries the event photo first.
                    if (event.coverAsCard) {
                        if (!cardImporting && !cardClearing) {
                            cardPicker.launch(
                                PickVisualMediaRequest(
                                    ActivityResultContracts.PickVisualMedia.ImageOnly,
                                ),
                            )
                        }
                    } else {
                        useCardPhoto()
                    }
                } else if (dailyCardPhoto != null) {
                    // Clearing acts only when a card photo exists, the same condition that shows
                    // the clear button.
                    clearCardPhoto()
                }
            }
            // Mirrors onBackdropPickOnly for the card: used when dailyCardPhoto is null, and it
            // only opens the picker.
            val onCardPickOnly: (String) -> Unit = { key ->
                if (key == "photo" && !cardImporting && !cardClearing) {
                    cardPicker.launch(
                        PickVisualMediaRequest(
                            ActivityResultContracts.PickVisualMedia.ImageOnly,
                        ),
                    )
                }
            }
            Row {
                // Which buttons show depends on dailyCardPhoto, as does the clear action, while the
                // photo action in onCardAction branches on event.coverAsCard.
                if (dailyCardPhoto != null) {
                    TextButton(onClick = { onCardAction("photo") }) { Text("照片") }
                    TextButton(onClick = { onCardAction("clear") }) { Text("清除") }
                } else {
                    TextButton(onClick = { onCardPickOnly("photo") }) { Text("照片") }
                }
            }
            // Mirrors the backdrop row: it sends the current backdropBlur alongside the new card
            // value, so both arrive together in onBlurChange.
            BlurRow(
                cardBlur,
                MaterialTheme.colorScheme.onSurface,
                MaterialTheme.colorScheme.primary,
                { cardBlur = it },
                { onBlurChange(backdropBlur, it) },
            )
        }
    }
}
