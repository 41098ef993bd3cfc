/*
 * Hosts the event detail screen. It collects the detail and editor view models' state, stacks the
 * backdrop, the content layer and the bottom sheets in one full-screen Box, and scales and fades
 * that Box in on entry and out before navigating back. Backdrop and card photo changes go through
 * the detail view model. Each kind has its own busy flag, set before a request and cleared in its
 * completion callback, so a second request is ignored while one is still pending. Picked images
 * are decoded by the helpers at the end, which show a toast when the image cannot be read or the
 * change fails.
 */
package plan.jiyiho.cn.daymark.ui.screens

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import plan.jiyiho.cn.daymark.data.MediaFiles
import plan.jiyiho.cn.daymark.domain.MediaItem

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DetailScreen(
    viewModel: EventDetailViewModel,
    editorViewModel: EventEditorViewModel,
    onBack: () -> Unit,
) {
    val uiState by viewModel.state.collectAsState()
    val editorState by editorViewModel.draft.collectAsState()
    val cardRevealAlpha = remember { Animatable(0f) }
    var visible by remember { mutableStateOf(false) }
    var consumeDeleteInFlight by remember { mutableStateOf(false) }
    var showContentSheet by remember { mutableStateOf(false) }
    var contentActionEventId by remember { mutableStateOf<Long?>(null) }
    val contentSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    var showBackdropPlacementSheet by remember { mutableStateOf(false) }
    var backdropPlacementBusy by remember { mutableStateOf(false) }
    val backdropPlacementSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    var showCardPhotoConfirm by remember { mutableStateOf(false) }
    var pendingCardPhotoUri by remember { mutableStateOf<Uri?>(null) }
    var cardPhotoBusy by remember { mutableStateOf(false) }
    var pendingCardPhotoPicker by remember { mutableStateOf(false) }
    var showBackdropFilmBurst by remember { mutableStateOf(false) }
    var backdropFilmBurstToken by remember { mutableIntStateOf(0) }
    // Recomputed only when one of its three keys changes; it joins content, custom images and the
    // backdrop if there is one, so 2 content items, 1 custom image and a backdrop give 4
    // candidates.
    val deleteContentCandidates = remember(uiState.content, uiState.customImages, uiState.event?.backdrop) {
        uiState.content + uiState.customImages + listOfNotNull(uiState.event?.backdrop)
    }
    val startTransition = remember { Animatable(0f) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // A null image clears the backdrop; the callback reports whether the change succeeded.
    val replaceBackdrop: (MediaFiles.IncomingImage?, (Boolean) -> Unit) -> Unit = { image, onDone ->
        viewModel.replaceBackdrop(image, onDone)
    }

    // A null image with fromBackdrop = false clears the card photo; with fromBackdrop = true
    // the current backdrop is used as the card photo.
    val replaceCardPhoto: (MediaFiles.IncomingImage?, Boolean, (Boolean) -> Unit) -> Unit = { image, fromBackdrop, onDone ->
        viewModel.replaceCardPhoto(image, fromBackdrop, onDone)
    }

    // PickVisualMedia hands back a null Uri when nothing is picked, so a cancelled pick changes
    // nothing; the work runs in a coroutine because the helper suspends while it reads the image.
    val pickBackdrop = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) {
            scope.launch {
                // The busy value is read when the coroutine starts, and the setter lambda writes
                // back to this screen's state.
                applyBackdropPhoto(context, replaceBackdrop, backdropPlacementBusy, { backdropPlacementBusy = it }, uri)
            }
        }
    }

    val pickCardPhoto = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) {
            scope.launch {
                applyCardPhoto(context, replaceCardPhoto, cardPhotoBusy, { cardPhotoBusy = it }, uri)
            }
        }
    }

    // The busy flag is raised before the request and lowered in the callback whether or not it
    // succeeded, so a failed clear still frees the screen for another try.
    fun clearBackdrop() {
        if (backdropPlacementBusy) return
        backdropPlacementBusy = true
        replaceBackdrop(null) { success ->
            backdropPlacementBusy = false
            if (!success) {
                Toast.makeText(context, "没换成功", Toast.LENGTH_SHORT).show()
            }
        }
    }

    fun clearCardPhoto() {
        if (cardPhotoBusy) return
        cardPhotoBusy = true
        replaceCardPhoto(null, false) { success ->
            cardPhotoBusy = false
            if (!success) {
                Toast.makeText(context, "没换成功", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // Uses the given item as the card photo, or opens the photo picker when there is none.
    fun useCardPhoto(item: MediaItem?) {
        // The guard stops both branches while a card photo request is running.
        if (cardPhotoBusy) return
        if (item != null) {
            cardPhotoBusy = true
            // With a non-null item the request passes no image and sets fromBackdrop, so the view
            // model decides what the new card photo is.
            replaceCardPhoto(null, true) { success ->
                cardPhotoBusy = false
                if (!success) {
                    Toast.makeText(context, "没换成功", Toast.LENGTH_SHORT).show()
                }
            }
            return
        }
        // pendingCardPhotoPicker is set through DetailSheetStack's callback; while it is true, the
        // picker is not opened from here.
        if (!pendingCardPhotoPicker) {
            pickCardPhoto.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        }
    }

    // System back plays the 200 ms exit animation to 0 before onBack runs, so the screen shrinks
    // and fades before it leaves.
    BackHandler {
        scope.launch {
            startTransition.animateTo(0f, tween(200, easing = PmiEasingLarge))
            onBack()
        }
    }

    // Keyed on Unit, so the 350 ms entrance to 1 runs once when the screen enters composition, not
    // on every recomposition.
    LaunchedEffect(Unit) {
        startTransition.animateTo(1f, tween(350, easing = PmiEasingLarge))
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(PaperWhite)
            .graphicsLayer {
                // Reading the animated value inside graphicsLayer redraws the layer without
                // recomposing. At 0 the scale is 0.92 and alpha 0.3; at 0.5 they are 0.96 and
                // 0.65; at 1 both are 1.
                val s = 0.92f + (startTransition.value * 0.08f)
                scaleX = s
                scaleY = s
                alpha = 0.3f + (startTransition.value * 0.7f)
            },
    ) {
        // When no event is loaded yet, -1 is passed as the editor id.
        DetailBackdropHost(
            viewModel = viewModel,
            editorId = uiState.event?.id ?: -1L,
            editSlotId = editorState.backdropEditSlotId,
            scope = scope,
            context = context,
            onTrackChange = editorViewModel::setBackdropTrackState,
        )

        // This back action repeats the BackHandler sequence, so both exits animate the same way.
        DetailContentLayer(
            uiState = uiState,
            snackbarBottomPadding = detailSnackbarBottomPadding(
                showCardPhotoConfirm = showCardPhotoConfirm,
                showContentSheet = showContentSheet,
                showBackdropPlacementSheet = showBackdropPlacementSheet,
            ),
            onBack = {
                scope.launch {
                    startTransition.animateTo(0f, tween(200, easing = PmiEasingLarge))
                    onBack()
                }
            },
        )

        // The sheet stack gets values and change callbacks instead of the state holders, so every
        // visibility and busy flag stays owned by this screen.
        DetailSheetStack(
            uiState = uiState,
            viewModel = viewModel,
            editorViewModel = editorViewModel,
            editorState = editorState,
            cardRevealAlpha = cardRevealAlpha,
            cardPhotoBusy = cardPhotoBusy,
            backdropPlacementBusy = backdropPlacementBusy,
            showContentSheet = showContentSheet,
            contentActionEventId = contentActionEventId,
            contentSheetState = contentSheetState,
            showBackdropPlacementSheet = showBackdropPlacementSheet,
            backdropPlacementSheetState = backdropPlacementSheetState,
            deleteContentCandidates = deleteContentCandidates,
            onContentActionEventIdChange = { contentActionEventId = it },
            onShowContentSheetChange = { showContentSheet = it },
            onShowBackdropPlacementSheetChange = { showBackdropPlacementSheet = it },
            onBackdropPlacementBusyChange = { backdropPlacementBusy = it },
            onShowCardPhotoConfirmChange = { showCardPhotoConfirm = it },
            onPendingCardPhotoUriChange = { pendingCardPhotoUri = it },
            onPendingCardPhotoPicker = { pendingCardPhotoPicker = it },
            consumeDeleteInFlight = consumeDeleteInFlight,
            onConsumeDeleteInFlightChange = { consumeDeleteInFlight = it },
            context = context,
            scope = scope,
        )

        // The token is passed as the trigger, and onFinished clears the active flag once the burst
        // ends.
        BackdropFilmBurst(
            active = showBackdropFilmBurst,
            trigger = backdropFilmBurstToken,
            onFinished = { showBackdropFilmBurst = false },
            modifier = Modifier.fillMaxSize(),
        )
    }
}

/**
 * The first true flag wins: the photo confirm needs the most room (248 dp), either sheet 148 dp,
 * and nothing open 96 dp. If the confirm and the content sheet are both shown, 248 dp is used.
 */
private fun detailSnackbarBottomPadding(
    showCardPhotoConfirm: Boolean,
    showContentSheet: Boolean,
    showBackdropPlacementSheet: Boolean,
): Dp = when {
    showCardPhotoConfirm -> 248.dp
    showContentSheet -> 148.dp
    showBackdropPlacementSheet -> 148.dp
    else -> 96.dp
}

/**
 * The busy flag is checked once on entry; it is raised only after the image has been read, so a
 * decode failure leaves it untouched.
 */
private suspend fun applyBackdropPhoto(
    context: Context,
    applier: (MediaFiles.IncomingImage, (Boolean) -> Unit) -> Unit,
    backdropPlacementBusy: Boolean,
    setBackdropPlacementBusy: (Boolean) -> Unit,
    uri: Uri,
) {
    if (backdropPlacementBusy) return
    // A null result from readDetailPickedImage means the picked Uri could not be read, and nothing
    // is sent to the view model.
    val image = readDetailPickedImage(context, uri) ?: run {
        Toast.makeText(context, "这张照片打不开", Toast.LENGTH_SHORT).show()
        return
    }
    setBackdropPlacementBusy(true)
    applier(image) { success ->
        setBackdropPlacementBusy(false)
        if (!success) {
            Toast.makeText(context, "没换成功", Toast.LENGTH_SHORT).show()
        }
    }
}

/**
 * Follows the same steps as applyBackdropPhoto but for the card photo, always passing fromBackdrop
 * as false because the image comes from the picker.
 */
private suspend fun applyCardPhoto(
    context: Context,
    applier: (MediaFiles.IncomingImage, Boolean, (Boolean) -> Unit) -> Unit,
    cardPhotoBusy: Boolean,
    setCardPhotoBusy: (Boolean) -> Unit,
    uri: Uri,
) {
    if (cardPhotoBusy) return
    val image = readDetailPickedImage(context, uri) ?: run {
        Toast.makeText(context, "这张照片打不开", Toast.LENGTH_SHORT).show()
        return
    }
    setCardPhotoBusy(true)
    // The completion callback clears the busy flag before the failure toast, so the flag is
    // cleared even when the change fails.
    applier(image, false) { success ->
        setCardPhotoBusy(false)
        if (!success) {
            Toast.makeText(context, "没换成功", Toast.LENGTH_SHORT).show()
        }
    }
}
