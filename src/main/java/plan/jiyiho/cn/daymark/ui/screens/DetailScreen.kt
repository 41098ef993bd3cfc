/*
 * Shows one event in full and lets the user restyle its page and card photos. DetailScreen holds
 * the screen's shared state, keyed by the event id, and passes it down as plain values, State
 * holders or setters. DetailLayout then chooses between the scrolling portrait view in
 * DetailContent and the framed stage in DetailStage, which widens to fill the screen as the
 * fullscreen reveal animates. A picked photo is copied on the IO dispatcher and passed to a change
 * callback, whose Boolean result resets the busy and failed flags. Blur sliders write local int
 * states while dragging and commit through onPhotoBlur only on release. Fullscreen hides the
 * system bars and may request landscape, and both are undone when fullscreen ends or the screen
 * leaves composition.
 */
package plan.jiyiho.cn.daymark.ui.screens

import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.lerp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import plan.jiyiho.cn.daymark.data.MediaFiles
import plan.jiyiho.cn.daymark.domain.DaymarkEvent
import plan.jiyiho.cn.daymark.domain.MediaItem
import plan.jiyiho.cn.daymark.domain.PHOTO_BLUR_DEFAULT
import plan.jiyiho.cn.daymark.domain.Timing
import plan.jiyiho.cn.daymark.domain.TimingCalculator
import plan.jiyiho.cn.daymark.ui.components.CardPhotoBelow
import plan.jiyiho.cn.daymark.ui.components.CardPhotoInside
import plan.jiyiho.cn.daymark.ui.components.CircleIconButton
import plan.jiyiho.cn.daymark.ui.components.ConfirmDialog
import plan.jiyiho.cn.daymark.ui.components.Eyebrow
import plan.jiyiho.cn.daymark.ui.components.GhostButton
import plan.jiyiho.cn.daymark.ui.components.PhotoBackdrop
import plan.jiyiho.cn.daymark.ui.components.PhotoViewer
import plan.jiyiho.cn.daymark.ui.components.Segmented
import plan.jiyiho.cn.daymark.ui.components.SegmentedTone
import plan.jiyiho.cn.daymark.ui.components.SheetRow
import plan.jiyiho.cn.daymark.ui.components.StrengthSlider
import plan.jiyiho.cn.daymark.ui.components.TemplateBody
import plan.jiyiho.cn.daymark.ui.components.TemplateTone
import plan.jiyiho.cn.daymark.ui.components.canvasChromeTone
import plan.jiyiho.cn.daymark.ui.components.cardPhotoTone
import plan.jiyiho.cn.daymark.ui.components.eventCanvasColor
import plan.jiyiho.cn.daymark.ui.components.eventTone
import plan.jiyiho.cn.daymark.ui.components.photoAnchorKey
import plan.jiyiho.cn.daymark.ui.components.photoThumbAnchor
import plan.jiyiho.cn.daymark.ui.components.rememberPhoto
import plan.jiyiho.cn.daymark.ui.icons.DaymarkIcons
import plan.jiyiho.cn.daymark.ui.rememberNow
import plan.jiyiho.cn.daymark.ui.theme.DaymarkFonts
import plan.jiyiho.cn.daymark.ui.theme.LocalDaymark
import plan.jiyiho.cn.daymark.ui.theme.SystemBarIcons
import plan.jiyiho.cn.daymark.ui.theme.findActivity

/**
 * Draws nothing for a null event: it schedules onBack and returns only after all its state and
 * both launchers have been remembered. For a non-null event it computes colours, timing and frame
 * sizes once here and hands them to DetailLayout and the stage lambda.
 */
@Composable
fun DetailScreen(
    event: DaymarkEvent?,
    backdropItem: MediaItem?,
    cardItem: MediaItem?,
    onBack: () -> Unit,
    onEdit: () -> Unit,
    onTogglePin: () -> Unit,
    onExport: () -> Unit,
    onDelete: (() -> Unit)? = null,
    onBackdropChange: (MediaFiles.IncomingImage?, (Boolean) -> Unit) -> Unit,
    onCardPhotoChange: (MediaFiles.IncomingImage?, Boolean, (Boolean) -> Unit) -> Unit,
    onPhotoBlur: (Boolean, Int) -> Unit,
    onCast: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    contentModifier: Modifier = Modifier,
) {
    val colors = LocalDaymark.current
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val now = rememberNow()
    // Every flag here is keyed by event?.id, so opening another event starts with the menu and
    // photo panel closed, fullscreen off, and no busy or failed photo state.
    var menuOpen by remember(event?.id) { mutableStateOf(false) }
    var bgOpen by remember(event?.id) { mutableStateOf(false) }
    var fullscreen by remember(event?.id) { mutableStateOf(false) }
    var forcedLandscape by remember(event?.id) { mutableStateOf(false) }
    var backdropBusy by remember(event?.id) { mutableStateOf(false) }
    var backdropFailed by remember(event?.id) { mutableStateOf(false) }
    var cardPhotoBusy by remember(event?.id) { mutableStateOf(false) }
    var cardPhotoFailed by remember(event?.id) { mutableStateOf(false) }
    // The sliders write these states while dragging; the store is written once on release.
    val pageBlurState = remember(event?.id) { mutableIntStateOf(event?.pagePhotoBlur ?: PHOTO_BLUR_DEFAULT) }
    // The State object itself is handed to the sheets and content below, so a slider there and
    // this delegate read and write the same value.
    var pageBlur by pageBlurState
    val cardBlurState = remember(event?.id) { mutableIntStateOf(event?.cardPhotoBlur ?: PHOTO_BLUR_DEFAULT) }
    var cardBlur by cardBlurState

    // Picks up stored blur changes for the same event. The sliders set pageBlur and cardBlur
    // directly first, so the sheet follows the drag before the saved value comes back.
    LaunchedEffect(event?.pagePhotoBlur) {
        // Runs only when the stored value changes. After a release that commits 40, the slider has
        // already set 40 here, so the returning 40 changes nothing; a stored value that differs
        // from the local one overwrites it.
        if (event != null) {
            pageBlur = event.pagePhotoBlur
        }
    }
    LaunchedEffect(event?.cardPhotoBlur) {
        if (event != null) {
            cardBlur = event.cardPhotoBlur
        }
    }

    // A null uri means the picker closed without a choice, so nothing changes. Busy is set before
    // the coroutine starts and stays set until the copy returns null, which marks a failure, or
    // onBackdropChange calls back: false sets failed, true clears it. The coroutine runs in the
    // composition's scope, so it is cancelled if the screen leaves composition mid-copy.
    val backdropPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        backdropBusy = true
        backdropFailed = false
        scope.launch {
            val incoming = withContext(Dispatchers.IO) { MediaFiles.copyIncomingFromUri(ctx, uri) }
            if (incoming == null) {
                backdropBusy = false
                backdropFailed = true
                return@launch
            }
            onBackdropChange(incoming) { ok ->
                backdropBusy = false
                backdropFailed = !ok
            }
        }
    }

    // Same flow as the page picker, but the change is sent with true, the flag useCardPhoto also
    // sends to turn the card photo on; clearCardPhoto sends false.
    val cardPhotoPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        cardPhotoBusy = true
        cardPhotoFailed = false
        scope.launch {
            val incoming = withContext(Dispatchers.IO) { MediaFiles.copyIncomingFromUri(ctx, uri) }
            if (incoming == null) {
                cardPhotoBusy = false
                cardPhotoFailed = true
                return@launch
            }
            onCardPhotoChange(incoming, true) { ok ->
                cardPhotoBusy = false
                cardPhotoFailed = !ok
            }
        }
    }

    // Keyed by the id, so it runs once when the event becomes null rather than on every
    // recomposition while it stays null.
    LaunchedEffect(event?.id) {
        if (event == null) {
            onBack()
        }
    }

    // From here on the event is smart-cast to non-null for the rest of the screen.
    if (event == null) return

    val configuration = LocalConfiguration.current
    // Read from the configuration, not from the measured box; DetailLayout also checks the box's
    // own aspect.
    val isLandscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    val tone = eventTone(event, colors)
    val canvasBg = eventCanvasColor(event, colors)
    val eventFont = DaymarkFonts.of(event.templateConfig.font)
    // Recomputed on every recomposition from the current now, so the shown timing follows whatever
    // rememberNow delivers.
    val timing = TimingCalculator.of(event, now)

    // The absolute file is resolved only when the item id changes; a null item gives a null file
    // and so no photo.
    val file = remember(backdropItem?.id) { backdropItem?.let { MediaFiles.absolute(ctx, it.relativePath) } }
    val image = rememberPhoto(file, 1600)
    val cardFile = remember(cardItem?.id) { cardItem?.let { MediaFiles.absolute(ctx, it.relativePath) } }
    val cardPhoto = rememberPhoto(cardFile, 1200)
    // Chrome colours are recomputed only when the page photo, page blur, tone or canvas change.
    // This is why the pageBlur slider restyles the chrome.
    val chrome = remember(image, pageBlur, tone, canvasBg) {
        canvasChromeTone(image, canvasBg, tone, pageBlur)
    }
    val hairline = chrome.ink.copy(alpha = 0.34f)
    // light is true when the chrome ink is bright, for example white ink over a dark photo; it
    // picks the text colours below and is passed to SystemBarIcons.
    val light = chrome.ink.luminance() > 0.5f
    val softSurface = chrome.ink.copy(alpha = 0.10f)
    // With light ink the primary text is the ink itself; otherwise it is the chrome background if
    // that is bright (luminance above 0.5), or white. Example: dark ink over a background of
    // luminance 0.3 gives white primary text.
    val primaryText = if (light) chrome.ink else chrome.background.takeIf { it.luminance() > 0.5f } ?: Color.White
    // Mirror of the line above: light ink takes the background when that is dark (luminance below
    // 0.4) and a fixed dark colour otherwise; dark ink is used as is.
    val secondaryText = if (light) chrome.background.takeIf { it.luminance() < 0.4f } ?: Color(0xFF17120E) else chrome.ink
    val mutedText = chrome.muted
    // These four colours style the page and card selectors both in the stage's photo sheet and in
    // the portrait photo options.
    val statusSegment = SegmentedTone(softSurface, primaryText, secondaryText, mutedText)
    SystemBarIcons(light)

    val view = LocalView.current
    val activity = ctx.findActivity()
    // Keyed by fullscreen, so it runs on the first composition and on each toggle. Swipe-to-reveal
    // lets the bars come back briefly over fullscreen content. The hide or show is posted to the
    // view's message queue, so it runs after the current pass instead of inside the effect.
    // Without an activity the bars are left alone.
    LaunchedEffect(fullscreen) {
        val window = activity?.window ?: return@LaunchedEffect
        val ctl = WindowCompat.getInsetsController(window, view)
        ctl.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        view.post {
            if (fullscreen) {
                ctl.hide(WindowInsetsCompat.Type.systemBars())
            } else {
                ctl.show(WindowInsetsCompat.Type.systemBars())
            }
        }
    }
    // Fullscreen in portrait rotates to landscape; the rotation is undone only if this screen forced it
    LaunchedEffect(fullscreen) {
        if (fullscreen) {
            // isLandscape is the value from when the effect started, so a device already in
            // landscape is not rotated and forcedLandscape stays false; leaving fullscreen then
            // leaves the orientation untouched.
            if (!isLandscape) {
                forcedLandscape = true
                // SENSOR_LANDSCAPE allows either landscape direction; UNSPECIFIED, used below and
                // on dispose, hands the choice back to the system.
                activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            }
        } else if (forcedLandscape) {
            forcedLandscape = false
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
    }
    // Keyed by Unit, so its cleanup runs only when the screen leaves composition. It restores the
    // system bars even if fullscreen was still on, and reads forcedLandscape at that moment to
    // undo only a rotation this screen requested.
    DisposableEffect(Unit) {
        onDispose {
            val window = activity?.window
            if (window != null) {
                WindowCompat.getInsetsController(window, view).show(WindowInsetsCompat.Type.systemBars())
            }
            if (forcedLandscape) {
                activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            }
        }
    }

    // reveal runs from 0 to 1 over 340 ms when entering fullscreen and back when leaving; the
    // frame sizes below interpolate with it, and the stage's top bar and footer fade with it.
    val reveal by animateFloatAsState(
        targetValue = if (fullscreen) 1f else 0f,
        animationSpec = tween(durationMillis = 340, easing = CubicBezierEasing(0.25f, 0.9f, 0.3f, 1f)),
        label = "fullscreen",
    )
    // Entering fullscreen closes the photo panel so it is not left open over the full-size card.
    LaunchedEffect(fullscreen) {
        if (fullscreen) {
            bgOpen = false
        }
    }
    // Enabled only in fullscreen, so Back first leaves fullscreen; otherwise it falls through to
    // whatever handles Back outside this screen.
    BackHandler(enabled = fullscreen) {
        fullscreen = false
    }
    val scrollState = rememberScrollState()
    // Becomes the portrait content's top inset: 96 dp normally, 64 dp while the photo options are
    // open, animated over 220 ms like the bottom padding below.
    val collapsedContentTop by animateDpAsState(
        targetValue = if (bgOpen) 64.dp else 96.dp,
        animationSpec = tween(durationMillis = 220),
        label = "contentTop",
    )
    val bottomPadding by animateDpAsState(
        targetValue = if (bgOpen) 32.dp else 48.dp,
        animationSpec = tween(durationMillis = 220),
        label = "contentBottom",
    )

    // Once the backdrop panel opens, scroll down to reveal it
    LaunchedEffect(bgOpen) {
        // Only opening scrolls. maxValue is read after the 340 ms delay, so it reflects the
        // content height at that moment rather than before the options began to expand.
        if (!bgOpen) return@LaunchedEffect
        delay(340)
        scrollState.animateScrollTo(scrollState.maxValue)
    }

    // Used only by the stage's photo panel. Each release callback sets the local state and then
    // stores the value; onPhotoBlur gets true for the page and false for the card.
    val photoSheet: @Composable () -> Unit = {
        DetailPhotoSheet(
            event = event,
            backdropItem = backdropItem,
            cardItem = cardItem,
            chrome = chrome,
            statusSegment = statusSegment,
            pageBlur = pageBlurState,
            cardBlur = cardBlurState,
            // Called when a slider is let go: true marks the page blur, false the card blur.
            onPageBlurChange = { value ->
                pageBlur = value
                onPhotoBlur(true, value)
            },
            onCardBlurChange = { value ->
                cardBlur = value
                onPhotoBlur(false, value)
            },
            backdropBusy = backdropBusy,
            backdropFailed = backdropFailed,
            cardPhotoBusy = cardPhotoBusy,
            cardPhotoFailed = cardPhotoFailed,
            backdropPicker = backdropPicker,
            cardPhotoPicker = cardPhotoPicker,
            onBackdropChange = onBackdropChange,
            onCardPhotoChange = onCardPhotoChange,
            context = ctx,
        )
    }

    // Width alone decides the tablet sizes. Example: a 411 dp wide phone gets 24 dp side padding,
    // a 190 dp panel base and a 52 dp top bar; a 900 dp screen gets 44, 340 and 60.
    val isTablet = configuration.screenWidthDp >= 840
    val horizontalPadding = if (isTablet) 44.dp else 24.dp
    val backdropHeight = if (isTablet) 340.dp else 190.dp
    val topBarHeight = if (isTablet) 60.dp else 52.dp
    // Measured live; while fullscreen hides the bars it can drop to zero, which is why the layout
    // uses the remembered copy below.
    val statusBarTop = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    // The first measured status bar height is kept so hiding the bars in fullscreen does not shift the layout
    val initialStatusTop = remember { statusBarTop }
    // Each frame value goes from its framed size to 0 as reveal goes from 0 to 1. On a phone with
    // a 24 dp status bar, reveal 0.5 gives side padding 12 dp, top (52 + 24) / 2 = 38 dp, bottom 6
    // dp and corner radius 9 dp.
    val framePadding = lerp(horizontalPadding, 0.dp, reveal)
    val frameTop = lerp(topBarHeight + initialStatusTop, 0.dp, reveal)
    val frameBottom = lerp(if (isTablet) 24.dp else 12.dp, 0.dp, reveal)
    val frameRadius = lerp(if (isTablet) 28.dp else 18.dp, 0.dp, reveal)

    // Built here but invoked only by DetailContent when the stage is shown, inside that content's
    // box scope.
    val stage: @Composable BoxScope.() -> Unit = {
        DetailStage(
            canvasPhoto = cardPhoto,
            canvas = canvasBg,
            topBarHeight = topBarHeight,
            statusTop = initialStatusTop,
            framePadding = framePadding,
            frameTop = frameTop,
            frameBottom = frameBottom,
            frameRadius = frameRadius,
            pageBlur = pageBlur,
            reveal = reveal,
            fullscreen = fullscreen,
            onFullscreenChange = { fullscreen = it },
            horizontalPadding = horizontalPadding,
            chrome = chrome,
            onBack = onBack,
            hairline = hairline,
            event = event,
            onTogglePin = onTogglePin,
            onEdit = onEdit,
            image = image,
            tone = tone,
            backdropItem = backdropItem,
            isTablet = isTablet,
            contentModifier = contentModifier,
            backdropHeight = backdropHeight,
            cardItem = cardItem,
            cardBlur = cardBlurState,
            menuOpen = menuOpen,
            onMenuOpenChange = { menuOpen = it },
            timing = timing,
            eventFont = eventFont,
            onExport = onExport,
            bgOpen = bgOpen,
            onBgOpenChange = { bgOpen = it },
            onDelete = onDelete,
            photoSheet = photoSheet,
        )
    }

    // The constraints give DetailLayout the real size of this screen's box, which it compares to
    // choose the stage when the box is wider than tall.
    BoxWithConstraints(modifier = modifier.fillMaxSize().background(canvasBg)) {
        DetailLayout(
            maxWidth = maxWidth,
            maxHeight = maxHeight,
            landscape = isLandscape,
            stage = stage,
            backdropItem = backdropItem,
            event = event,
            image = image,
            canvasPhoto = cardPhoto,
            canvas = canvasBg,
            scrollState = scrollState,
            contentTop = collapsedContentTop,
            pageBlur = pageBlurState,
            contentBottom = bottomPadding,
            tone = tone,
            contentModifier = contentModifier,
            chrome = chrome,
            cardBlur = cardBlurState,
            menuOpen = menuOpen,
            onMenuOpenChange = { menuOpen = it },
            timing = timing,
            eventFont = eventFont,
            onExport = onExport,
            hairline = hairline,
            bgOpen = bgOpen,
            onBgOpenChange = { bgOpen = it },
            onDelete = onDelete,
            cardItem = cardItem,
            onPhotoBlur = onPhotoBlur,
            backdropBusy = backdropBusy,
            backdropFailed = backdropFailed,
            backdropPicker = backdropPicker,
            onBackdropChange = onBackdropChange,
            context = ctx,
            statusSegment = statusSegment,
            cardPhotoBusy = cardPhotoBusy,
            cardPhotoFailed = cardPhotoFailed,
            cardPhotoPicker = cardPhotoPicker,
            onCardPhotoChange = onCardPhotoChange,
            onCast = onCast,
            onBack = onBack,
            onTogglePin = onTogglePin,
            fullscreen = fullscreen,
            onFullscreenChange = { fullscreen = it },
            onEdit = onEdit,
        )
    }
}

/**
 * The framed event card of landscape and fullscreen: the page photo behind, the card frame whose
 * padding, top and radius follow [reveal], and a top bar that fades out as the frame fills the
 * screen. In fullscreen a tap on the card leaves fullscreen.
 */
@Composable
private fun BoxScope.DetailStage(
    canvasPhoto: ImageBitmap?,
    canvas: Color,
    topBarHeight: Dp,
    statusTop: Dp,
    framePadding: Dp,
    frameTop: Dp,
    frameBottom: Dp,
    frameRadius: Dp,
    pageBlur: Int,
    reveal: Float,
    fullscreen: Boolean,
    onFullscreenChange: (Boolean) -> Unit,
    horizontalPadding: Dp,
    chrome: TemplateTone,
    onBack: () -> Unit,
    hairline: Color,
    event: DaymarkEvent,
    onTogglePin: () -> Unit,
    onEdit: () -> Unit,
    image: ImageBitmap?,
    tone: TemplateTone,
    backdropItem: MediaItem?,
    isTablet: Boolean,
    contentModifier: Modifier,
    backdropHeight: Dp,
    cardItem: MediaItem?,
    cardBlur: MutableIntState,
    menuOpen: Boolean,
    onMenuOpenChange: (Boolean) -> Unit,
    timing: Timing,
    eventFont: FontFamily,
    onExport: () -> Unit,
    bgOpen: Boolean,
    onBgOpenChange: (Boolean) -> Unit,
    onDelete: (() -> Unit)?,
    photoSheet: @Composable () -> Unit,
) {
    // The page photo is drawn only when both the item and its bitmap exist; with an item whose
    // bitmap is null only the canvas colour shows.
    if (backdropItem != null && image != null) {
        PhotoBackdrop(image, canvas, Modifier.matchParentSize(), pageBlur)
    }
    // The cover is drawn inside the card when it is used as the card, otherwise below the text.
    val insideBitmap = if (event.coverAsCard) canvasPhoto else null
    // Reading cardBlur.intValue in the key makes every slider step during a drag recompute the
    // tinted tone; without an inside photo the card keeps the base tone.
    val cardTone = remember(insideBitmap, cardBlur.intValue, tone) {
        insideBitmap?.let { cardPhotoTone(it, tone, cardBlur.intValue) } ?: tone
    }
    val shape = RoundedCornerShape(frameRadius)
    // Whether the cover viewer is open; keyed by the event id so it closes when another event is
    // shown.
    val zoomed = remember(event.id) { mutableStateOf(false) }
    // Padding comes before clip, so the frame is inset and rounded and its background and border
    // follow that shape. The border's alpha scales with 1 − reveal, so a line alpha of 0.8 draws
    // at 0.4 when reveal is 0.5 and vanishes when fully revealed. The tap detector is keyed by
    // fullscreen so it restarts with the current value; outside fullscreen a tap does nothing.
    BoxWithConstraints(
        contentModifier
            .fillMaxSize()
            .padding(start = framePadding, top = frameTop, end = framePadding, bottom = frameBottom)
            .clip(shape)
            .background(cardTone.background)
            .border(1.dp, cardTone.line.copy(alpha = cardTone.line.alpha * (1f - reveal)), shape)
            .pointerInput(fullscreen) { detectTapGestures { if (fullscreen) onFullscreenChange(false) } },
    ) {
        // The cover goes either inside the card or below the text, never both: coverBitmap is
        // always null when the cover is used inside. fullscreen and reveal are wrapped in updated
        // State holders so the content reads their current values.
        detailScreenContent(
            insideBitmap = insideBitmap,
            tone = tone,
            inkTone = cardTone,
            cardShape = shape,
            coverBitmap = if (event.coverAsCard) null else canvasPhoto,
            isCompact = !isTablet,
            cardBlur = cardBlur,
            fullscreenState = rememberUpdatedState(fullscreen),
            horizontalPadding = horizontalPadding,
            verticalPadding = if (isTablet) 32.dp else 24.dp,
            mediaItem = cardItem,
            event = event,
            zoomedState = zoomed,
            timing = timing,
            fontFamily = eventFont,
            hideMeta = false,
            revealState = rememberUpdatedState(reveal),
        )
    }
    // The top bar fades out as the frame grows; fully revealed it is gone and takes no taps.
    if (reveal < 1f) {
        // Offset by the status bar height remembered at first composition, so the bar does not
        // jump when fullscreen hides the status bar.
        Box(
            Modifier
                .align(Alignment.TopCenter)
                .fillMaxWidth()
                .padding(top = statusTop)
                .height(topBarHeight)
                .padding(horizontal = horizontalPadding)
                .alpha(1f - reveal),
            contentAlignment = Alignment.Center,
        ) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    CircleIconButton(DaymarkIcons.back, "返回", onBack, iconTint = chrome.ink, hairline = hairline, fill = chrome.background)
                    CircleIconButton(
                        DaymarkIcons.pin, if (event.pinned) "取消置顶" else "置顶", onTogglePin,
                        selected = event.pinned, iconTint = chrome.ink, hairline = hairline, fill = chrome.background,
                    )
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // One button both enters and leaves fullscreen; its icon and label follow the
                    // current state.
                    CircleIconButton(
                        if (fullscreen) DaymarkIcons.Collapse else DaymarkIcons.expand, if (fullscreen) "退出全屏" else "全屏查看",
                        { onFullscreenChange(!fullscreen) }, iconTint = chrome.ink, hairline = hairline, fill = chrome.background,
                    )
                    CircleIconButton(DaymarkIcons.edit, "编辑", onEdit, iconTint = chrome.ink, hairline = hairline, fill = chrome.background)
                    CircleIconButton(DaymarkIcons.more, "更多", { onMenuOpenChange(true) }, iconTint = chrome.ink, hairline = hairline, fill = chrome.background)
                }
            }
            // Drawn after the button row in a centre-aligned box, so the wordmark sits centred
            // over the row in the hairline colour.
            Text("时迹", color = hairline, fontSize = 15.sp, fontFamily = DaymarkFonts.display, letterSpacing = 2.4.sp)
        }
    }
    // The first box spans the stage and closes the panel on a tap it receives. The panel is
    // bottom-centred, at most 520 dp wide and at most backdropHeight + topBarHeight tall, for
    // example 190 + 52 = 242 dp on a phone, with taller content scrolling inside. Its own tap
    // detector, which does nothing, handles taps made inside the panel.
    if (bgOpen) {
        Box(Modifier.matchParentSize().pointerInput(Unit) { detectTapGestures { onBgOpenChange(false) } })
        Box(
            Modifier
                .align(Alignment.BottomCenter)
                .padding(horizontal = horizontalPadding, vertical = 16.dp)
                .widthIn(max = 520.dp)
                .fillMaxWidth()
                .heightIn(max = backdropHeight + topBarHeight)
                .clip(RoundedCornerShape(18.dp))
                .background(chrome.background)
                .border(1.dp, hairline, RoundedCornerShape(18.dp))
                .pointerInput(Unit) { detectTapGestures { } }
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
        ) {
            photoSheet()
        }
    }
    // In the stage the menu gets a photo entry that opens the photo panel; the menu sits just
    // below the top bar at the right.
    if (menuOpen) {
        DetailMenu(
            chrome = chrome,
            onExport = onExport,
            onChangeBackdrop = { onBgOpenChange(true) },
            onDelete = onDelete,
            onDismiss = { onMenuOpenChange(false) },
            modifier = Modifier.align(Alignment.TopEnd).padding(top = statusTop + topBarHeight, end = horizontalPadding),
        )
    }
}

/**
 * Portrait shows the scrolling detail ([DetailContent]); landscape and fullscreen show [stage].
 * A failed photo change is reported once with a toast.
 */
@Composable
private fun DetailLayout(
    maxWidth: Dp,
    maxHeight: Dp,
    landscape: Boolean,
    stage: @Composable BoxScope.() -> Unit,
    backdropItem: MediaItem?,
    event: DaymarkEvent,
    image: ImageBitmap?,
    canvasPhoto: ImageBitmap?,
    canvas: Color,
    scrollState: ScrollState,
    contentTop: Dp,
    pageBlur: MutableIntState,
    contentBottom: Dp,
    tone: TemplateTone,
    contentModifier: Modifier,
    chrome: TemplateTone,
    cardBlur: MutableIntState,
    menuOpen: Boolean,
    onMenuOpenChange: (Boolean) -> Unit,
    timing: Timing,
    eventFont: FontFamily,
    onExport: () -> Unit,
    hairline: Color,
    bgOpen: Boolean,
    onBgOpenChange: (Boolean) -> Unit,
    onDelete: (() -> Unit)?,
    cardItem: MediaItem?,
    onPhotoBlur: (Boolean, Int) -> Unit,
    backdropBusy: Boolean,
    backdropFailed: Boolean,
    backdropPicker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    onBackdropChange: (MediaFiles.IncomingImage?, (Boolean) -> Unit) -> Unit,
    context: Context,
    statusSegment: SegmentedTone,
    cardPhotoBusy: Boolean,
    cardPhotoFailed: Boolean,
    cardPhotoPicker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    onCardPhotoChange: (MediaFiles.IncomingImage?, Boolean, (Boolean) -> Unit) -> Unit,
    onCast: (() -> Unit)?,
    onBack: () -> Unit,
    onTogglePin: () -> Unit,
    fullscreen: Boolean,
    onFullscreenChange: (Boolean) -> Unit,
    onEdit: () -> Unit,
) {
    // Restarts whenever either flag changes and shows the toast if at least one is true at that
    // moment. Example: a page photo fails and the toast shows; a later card failure while the page
    // flag is still true changes the keys and shows it again.
    LaunchedEffect(backdropFailed, cardPhotoFailed) {
        if (backdropFailed || cardPhotoFailed) Toast.makeText(context, "这张照片没换成功", Toast.LENGTH_SHORT).show()
    }
    // The stage is also chosen when the box is wider than tall even though the configuration says
    // portrait, for example a 700 × 400 dp window.
    val showStage = landscape || fullscreen || maxWidth > maxHeight
    // These loading flags are keyed by the event id and reach the portrait photo options; the
    // stage's photo sheet remembers its own pair.
    val pageLoading = remember(event.id) { mutableStateOf(false) }
    val cardLoading = remember(event.id) { mutableStateOf(false) }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Plain values are wrapped with rememberUpdatedState so DetailContent and the controls
        // read the latest value through a State. The viewer flag is remembered here per event.
        DetailContent(
            showStage = showStage,
            stage = stage,
            coverItem = cardItem,
            event = event,
            coverBitmap = canvasPhoto,
            backdropBitmap = image,
            screenBackground = canvas,
            scrollState = scrollState,
            topInset = rememberUpdatedState(contentTop),
            pageBlur = pageBlur,
            bottomInset = rememberUpdatedState(contentBottom),
            tone = tone,
            cardModifier = contentModifier,
            uiTone = chrome,
            cardBlur = cardBlur,
            showViewer = remember(event.id) { mutableStateOf(false) },
            timing = timing,
            fontFamily = eventFont,
            onSaveImage = onExport,
            hairline = hairline,
            showBackdropOptions = bgOpen,
            onShowBackdropOptions = onBgOpenChange,
            onCast = onCast,
            backdropItem = backdropItem,
            onPhotoBlur = onPhotoBlur,
            backdropBusy = rememberUpdatedState(backdropBusy),
            pageLoading = pageLoading,
            backdropPicker = backdropPicker,
            onBackdropChange = onBackdropChange,
            context = context,
            segmentedTone = statusSegment,
            cardPhotoBusy = rememberUpdatedState(cardPhotoBusy),
            cardLoading = cardLoading,
            cardPhotoPicker = cardPhotoPicker,
            onCardPhotoChange = onCardPhotoChange,
            onBack = onBack,
            onTogglePin = onTogglePin,
            onFullScreen = { onFullscreenChange(true) },
            onMore = { onMenuOpenChange(true) },
            onEdit = onEdit,
        )
        // Only the portrait view draws this menu here; the stage draws its own. Portrait leaves
        // out the photo entry because it has its own button for the photo options, and the menu
        // sits at fixed offsets of 52 dp from the top and 20 dp from the right.
        if (menuOpen && !showStage) {
            DetailMenu(
                chrome = chrome,
                onExport = onExport,
                onChangeBackdrop = null,
                onDelete = onDelete,
                onDismiss = { onMenuOpenChange(false) },
                modifier = Modifier.align(Alignment.TopEnd).padding(top = 52.dp, end = 20.dp),
            )
        }
    }
}

/** The photo panel of the stage: page and card photo with their blur rows. */
@Composable
private fun DetailPhotoSheet(
    event: DaymarkEvent,
    backdropItem: MediaItem?,
    cardItem: MediaItem?,
    chrome: TemplateTone,
    statusSegment: SegmentedTone,
    pageBlur: MutableIntState,
    cardBlur: MutableIntState,
    onPageBlurChange: (Int) -> Unit,
    onCardBlurChange: (Int) -> Unit,
    backdropBusy: Boolean,
    backdropFailed: Boolean,
    cardPhotoBusy: Boolean,
    cardPhotoFailed: Boolean,
    backdropPicker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    cardPhotoPicker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    onBackdropChange: (MediaFiles.IncomingImage?, (Boolean) -> Unit) -> Unit,
    onCardPhotoChange: (MediaFiles.IncomingImage?, Boolean, (Boolean) -> Unit) -> Unit,
    context: Context,
) {
    // Arguments are positional and follow AppearanceControls' parameter order. The loading flags
    // created here are new per event and are not the ones DetailLayout gives the portrait
    // controls. The commit callback sends true to the page handler and false to the card handler.
    Column {
        AppearanceControls(
            backdropItem, chrome, pageBlur,
            { page, value -> if (page) onPageBlurChange(value) else onCardBlurChange(value) },
            event, cardItem, cardBlur,
            rememberUpdatedState(backdropBusy), remember(event.id) { mutableStateOf(false) }, backdropPicker,
            onBackdropChange, context, statusSegment,
            rememberUpdatedState(cardPhotoBusy), remember(event.id) { mutableStateOf(false) }, cardPhotoPicker,
            onCardPhotoChange,
        )
        // An inline note shown in addition to the toast from DetailLayout; it stays while either
        // failed flag is true.
        if (backdropFailed || cardPhotoFailed) {
            Text("这张照片没换成功", Modifier.padding(top = 8.dp), color = chrome.muted, fontSize = 12.sp)
        }
    }
}

/** The ⋯ menu: export, change the photos (stage only) and delete after a confirm. */
@Composable
private fun DetailMenu(
    chrome: TemplateTone,
    onExport: () -> Unit,
    onChangeBackdrop: (() -> Unit)?,
    onDelete: (() -> Unit)?,
    onDismiss: () -> Unit,
    modifier: Modifier,
) {
    // Not keyed, so it lives as long as this menu stays in composition; closing the menu drops it
    // and resets the flag.
    var confirmDelete by remember { mutableStateOf(false) }
    // A full-size layer drawn under the menu card; a tap that reaches it dismisses the menu.
    Box(Modifier.fillMaxSize().pointerInput(Unit) { detectTapGestures { onDismiss() } })
    Column(
        modifier
            .width(200.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(chrome.background)
            .border(1.dp, chrome.line, RoundedCornerShape(16.dp))
            .padding(vertical = 6.dp),
    ) {
        // Each row closes the menu before running its action.
        SheetRow(DaymarkIcons.Share, "导出图片") { onDismiss(); onExport() }
        onChangeBackdrop?.let { SheetRow(DaymarkIcons.image, "更换背景") { onDismiss(); it() } }
        // Delete does not close the menu at once; it opens the confirm dialog, and only confirming
        // closes both and deletes.
        onDelete?.let { SheetRow(DaymarkIcons.trash, "删除", destructive = true) { confirmDelete = true } }
    }
    // The null check smart-casts onDelete for the call made in onConfirm.
    if (confirmDelete && onDelete != null) {
        ConfirmDialog(
            title = "删除这个时刻？",
            message = "删除后会从列表里消失，不能恢复。",
            onDismiss = { confirmDelete = false },
            onConfirm = { confirmDelete = false; onDismiss(); onDelete() },
            confirmText = "删除",
        )
    }
}

/** Removes the page photo: a null image clears it. */
private fun clearBackdrop(
    remove: (MediaFiles.IncomingImage?, (Boolean) -> Unit) -> Unit,
    loading: MutableState<Boolean>,
    context: Context,
) {
    // loading is set before the request and cleared only in the callback, so the spinner spans the
    // whole change; a false result also shows a toast.
    loading.value = true
    remove(null) { ok ->
        loading.value = false
        if (!ok) Toast.makeText(context, "操作失败", Toast.LENGTH_SHORT).show()
    }
}

/** Stops using the cover as the card: a null image with false; the cover itself stays. */
private fun clearCardPhoto(
    remove: (MediaFiles.IncomingImage?, Boolean, (Boolean) -> Unit) -> Unit,
    loading: MutableState<Boolean>,
    context: Context,
) {
    loading.value = true
    // This file sends false only from here; useCardPhoto and the card picker send true.
    remove(null, false) { ok ->
        loading.value = false
        if (!ok) Toast.makeText(context, "操作失败", Toast.LENGTH_SHORT).show()
    }
}

/** Uses the existing cover as the card (a null image with true), or picks one when there is none. */
private fun useCardPhoto(
    photo: MediaItem?,
    launcher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    remove: (MediaFiles.IncomingImage?, Boolean, (Boolean) -> Unit) -> Unit,
    loading: MutableState<Boolean>,
    pending: State<Boolean>,
    context: Context,
) {
    // Without a cover there is nothing to reuse, so the picker opens unless a card change is
    // already running; the picked photo then goes through the card picker's callback.
    if (photo == null) {
        if (!pending.value && !loading.value) {
            launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        }
        return
    }
    // A tap while another card operation runs is ignored.
    if (pending.value || loading.value) return
    // Same loading pattern as clearBackdrop: set before the request, cleared by the callback, a
    // toast on failure.
    loading.value = true
    remove(null, true) { ok ->
        loading.value = false
        if (!ok) Toast.makeText(context, "操作失败", Toast.LENGTH_SHORT).show()
    }
}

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
    pagePhotoBusy: State<Boolean>,
    pageLoading: MutableState<Boolean>,
    pagePhotoLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    onPageBackground: (MediaFiles.IncomingImage?, (Boolean) -> Unit) -> Unit,
    context: Context,
    segmentedTone: SegmentedTone,
    cardPhotoBusy: State<Boolean>,
    cardLoading: MutableState<Boolean>,
    cardPhotoLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    onCardBackground: (MediaFiles.IncomingImage?, Boolean, (Boolean) -> Unit) -> Unit,
) {
    // The selected key passed to each selector is derived from the data, not from the last tap:
    // the page shows "photo" only while a page photo exists, and the card only while the cover is
    // used as the card and a cover item exists. A tap starts an action, and the selection follows
    // once the data changes.
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Eyebrow("页面", Modifier.width(34.dp), tone.ink.copy(alpha = 0.5f))
            Spacer(Modifier.width(10.dp))
            // The photo option relabels itself once a page photo exists, since picking again then
            // replaces that photo.
            Segmented(
                listOf("paper" to "纸色", "photo" to if (backgroundPhoto != null) "替换" else "照片"),
                if (backgroundPhoto != null) "photo" else "paper",
                { value ->
                    selectPageSource(
                        pagePhotoLauncher, backgroundPhoto, pagePhotoBusy, pageLoading,
                        onPageBackground, context, value,
                    )
                },
                Modifier.width(150.dp),
                tone = segmentedTone,
                onReselect = { value ->
                    reselectPageSource(pagePhotoLauncher, pagePhotoBusy, pageLoading, value)
                },
            )
            // pageLoading is set through selectPageSource; pagePhotoBusy while a picked photo is
            // applied. The spinner sits beside the selector so the row's left alignment stays put.
            if (pageLoading.value || pagePhotoBusy.value) {
                Spacer(Modifier.width(10.dp))
                CircularProgressIndicator(
                    modifier = Modifier.size(14.dp),
                    color = tone.muted,
                    strokeWidth = 1.5.dp,
                )
            }
        }
        // Shown only while a page photo exists. onValueChange writes the shared state on every
        // step so the screen restyles during the drag, and onValueChangeFinished sends the final
        // value with true for the page.
        if (backgroundPhoto != null) {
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
            // The card counts as using a photo only when the cover is used as the card and a cover
            // item exists; coverAsCard alone keeps the paper option selected.
            Segmented(
                listOf(
                    "paper" to "纸色",
                    "photo" to if (event.coverAsCard && coverPhoto != null) "替换" else "照片",
                ),
                if (event.coverAsCard && coverPhoto != null) "photo" else "paper",
                { value ->
                    selectCardSource(
                        event, cardPhotoLauncher, cardPhotoBusy, cardLoading, coverPhoto,
                        onCardBackground, context, value,
                    )
                },
                Modifier.width(150.dp),
                tone = segmentedTone,
                onReselect = { value ->
                    reselectCardSource(cardPhotoLauncher, cardPhotoBusy, cardLoading, value)
                },
            )
            if (cardLoading.value || cardPhotoBusy.value) {
                Spacer(Modifier.width(10.dp))
                CircularProgressIndicator(
                    modifier = Modifier.size(14.dp),
                    color = tone.muted,
                    strokeWidth = 1.5.dp,
                )
            }
        }
        // The same rule as the card selector decides whether this blur row appears; its commit
        // carries false.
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

/**
 * Case by case: "photo" opens the picker unless a picked photo is still being applied or a clear
 * is loading; any other key clears the page photo, but only when one exists, so choosing paper
 * while already on paper does nothing.
 */
private fun selectPageSource(
    launcher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    photo: MediaItem?,
    pending: State<Boolean>,
    loading: MutableState<Boolean>,
    removeBackdropPhoto: (MediaFiles.IncomingImage?, (Boolean) -> Unit) -> Unit,
    actionContext: Context,
    key: String,
) {
    if (key == "photo") {
        if (!pending.value && !loading.value) {
            launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        }
    } else if (photo != null) {
        clearBackdrop(removeBackdropPhoto, loading, actionContext)
    }
}

/**
 * Shares the guard of selectPageSource: no picker while a picked photo is being applied or a clear
 * is loading.
 */
private fun reselectPageSource(
    launcher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    pending: State<Boolean>,
    loading: MutableState<Boolean>,
    key: String,
) {
    // Unlike selectPageSource, every key other than "photo" is ignored here.
    if (key == "photo" && !pending.value && !loading.value) {
        launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
    }
}

/**
 * Four cases. "photo" with the cover already used as the card opens the picker to replace it;
 * "photo" otherwise goes to useCardPhoto, which reuses an existing cover or picks one; any other
 * key with the cover as the card calls clearCardPhoto; any other key otherwise does nothing.
 */
private fun selectCardSource(
    event: DaymarkEvent,
    launcher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    pending: State<Boolean>,
    loading: MutableState<Boolean>,
    photo: MediaItem?,
    removeCardPhoto: (MediaFiles.IncomingImage?, Boolean, (Boolean) -> Unit) -> Unit,
    actionContext: Context,
    key: String,
) {
    if (key == "photo") {
        if (event.coverAsCard) {
            if (!pending.value && !loading.value) {
                launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
            }
        } else {
            useCardPhoto(photo, launcher, removeCardPhoto, loading, pending, actionContext)
        }
    } else if (event.coverAsCard) {
        clearCardPhoto(removeCardPhoto, loading, actionContext)
    }
}

/**
 * Same guard as reselectPageSource, using the card's own pending and loading flags; other keys are
 * ignored.
 */
private fun reselectCardSource(
    launcher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    pending: State<Boolean>,
    loading: MutableState<Boolean>,
    key: String,
) {
    if (key == "photo" && !pending.value && !loading.value) {
        launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
    }
}

/**
 * value comes from the caller on every recomposition, so the slider shows whatever the shared blur
 * state holds. The label takes 34 dp plus a 10 dp gap and the slider's weight gives it the rest of
 * the width.
 */
@Composable
internal fun BlurRow(
    value: Int,
    ink: Color,
    accent: Color,
    onValueChange: (Int) -> Unit,
    onValueChangeFinished: (Int) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Eyebrow(
            "模糊",
            Modifier.width(34.dp),
            ink.copy(alpha = 0.5f),
        )
        Spacer(Modifier.width(10.dp))
        StrengthSlider(
            value,
            onValueChange,
            onValueChangeFinished,
            Modifier.weight(1f),
            ink,
            accent,
        )
    }
}

// Lays out the detail content inside a box with constraints: the backdrop,
// the template body with the cover photo, and the footer.
@Composable
private fun BoxWithConstraintsScope.detailScreenContent(
    insideBitmap: ImageBitmap?,
    tone: TemplateTone,
    inkTone: TemplateTone,
    cardShape: RoundedCornerShape,
    coverBitmap: ImageBitmap?,
    isCompact: Boolean,
    cardBlur: MutableIntState,
    fullscreenState: State<Boolean>,
    horizontalPadding: Dp,
    verticalPadding: Dp,
    mediaItem: MediaItem?,
    event: DaymarkEvent,
    zoomedState: MutableState<Boolean>,
    timing: Timing,
    fontFamily: FontFamily,
    hideMeta: Boolean,
    revealState: State<Float>
) {
    // Drawn first so the template text and footer sit on top; matchParentSize keeps it exactly the
    // frame's size.
    if (insideBitmap != null) {
        CardPhotoInside(
            bitmap = insideBitmap,
            tint = tone.background,
            blur = cardBlur.intValue,
            borderColor = inkTone.line,
            shape = cardShape,
            modifier = Modifier.matchParentSize(),
        )
    }
    val availableHeight = maxHeight
    // The cover height is the box width divided by the photo's aspect, clamped to 0.45..3.0, and
    // capped at 62% of the box height; a zero-height bitmap counts as height 1. Example: a 4000 ×
    // 3000 photo (aspect 1.33) in a 700 × 500 dp box gives 525 dp, capped to 310 dp. A 1000 × 4000
    // photo (aspect 0.25, raised to 0.45) gives about 1556 dp, capped the same way.
    val cappedCoverHeight: Dp? = coverBitmap?.let { bitmap ->
        val imageAspect = (bitmap.width.toFloat() / bitmap.height.coerceAtLeast(1))
            .coerceIn(0.45f, 3.0f)
        (maxWidth / imageAspect).coerceAtMost(availableHeight * 0.62f)
    }
    // With a cover below, the text and photo are pushed to the ends of the frame; otherwise the
    // text is centred in fullscreen or on compact screens and kept at the top on a framed tablet
    // stage.
    val groupArrangement = when {
        cappedCoverHeight != null -> Arrangement.SpaceBetween
        fullscreenState.value || isCompact -> Arrangement.Center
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
        // The cover is drawn only when an item backs it; with a bitmap but no item, SpaceBetween
        // has just the text block and places it at the top.
        if (mediaItem != null && coverBitmap != null && cappedCoverHeight != null) {
            // The same key marks the thumbnail and is given to the viewer, tying the viewer to
            // this thumbnail.
            val coverViewerKey = photoAnchorKey("moment-cover-${event.id}")
            CardPhotoBelow(
                bitmap = coverBitmap,
                backgroundColor = tone.line,
                height = cappedCoverHeight,
                modifier = Modifier.photoThumbAnchor(coverViewerKey),
                onClick = { zoomedState.value = true },
            )
            // The viewer is open while zoomedState is true; the thumbnail sets it and closing the
            // viewer clears it.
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
    // revealState.
    Row(
        modifier = Modifier
            .align(Alignment.BottomCenter)
            .padding(bottom = 26.dp)
            .alpha(revealState.value),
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

// Content of the detail screen's BoxWithConstraints: either the stage (landscape or
// fullscreen) or the scrolling detail column with its card, actions and header.
@Composable
private fun BoxWithConstraintsScope.DetailContent(
    showStage: Boolean,
    stage: @Composable BoxScope.() -> Unit,
    coverItem: MediaItem?,
    event: DaymarkEvent,
    coverBitmap: ImageBitmap?,
    backdropBitmap: ImageBitmap?,
    screenBackground: Color,
    scrollState: ScrollState,
    topInset: State<Dp>,
    pageBlur: MutableIntState,
    bottomInset: State<Dp>,
    tone: TemplateTone,
    cardModifier: Modifier,
    uiTone: TemplateTone,
    cardBlur: MutableIntState,
    showViewer: MutableState<Boolean>,
    timing: Timing,
    fontFamily: FontFamily,
    onSaveImage: () -> Unit,
    hairline: Color,
    showBackdropOptions: Boolean,
    onShowBackdropOptions: (Boolean) -> Unit,
    onCast: (() -> Unit)?,
    backdropItem: MediaItem?,
    onPhotoBlur: (Boolean, Int) -> Unit,
    backdropBusy: State<Boolean>,
    pageLoading: MutableState<Boolean>,
    backdropPicker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    onBackdropChange: (MediaFiles.IncomingImage?, (Boolean) -> Unit) -> Unit,
    context: Context,
    segmentedTone: SegmentedTone,
    cardPhotoBusy: State<Boolean>,
    cardLoading: MutableState<Boolean>,
    cardPhotoPicker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    onCardPhotoChange: (MediaFiles.IncomingImage?, Boolean, (Boolean) -> Unit) -> Unit,
    onBack: () -> Unit,
    onTogglePin: () -> Unit,
    onFullScreen: () -> Unit,
    onMore: () -> Unit,
    onEdit: () -> Unit,
) {
    // The stage replaces everything here: the backdrop, card and top bar below are all absent,
    // and the stage draws its own top bar.
    if (showStage) {
        stage()
    } else {
        // top air shrinks when the card photo is outside the card
        val hasCoverImage = coverItem != null && !event.coverAsCard && coverBitmap != null
        // Top spacing is the inset from DetailScreen plus 6 dp with a cover below the card, or 10%
        // of the box height otherwise. Example: a 96 dp inset in an 800 dp box gives 176 dp, or
        // 102 dp with a cover below; changes animate over 220 ms.
        val topAir by animateDpAsState(
            topInset.value + (if (hasCoverImage) 6.dp else maxHeight * 0.1f), tween(220),
            label = "detailTopAir"
        )
        // Reads the page blur state directly, so the backdrop blurs live while the slider drags; a
        // null bitmap leaves only the screen colour.
        if (backdropBitmap != null) {
            PhotoBackdrop(backdropBitmap, screenBackground, Modifier.matchParentSize(), pageBlur.intValue)
        }
        // heightIn(min) with this height makes the scrolling content at least one box tall even
        // when the content is short.
        val boxHeight = maxHeight
        Column(Modifier.fillMaxSize().verticalScroll(scrollState)) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = boxHeight)
                    .padding(start = 20.dp, top = topAir, end = 20.dp, bottom = bottomInset.value),
                verticalArrangement = Arrangement.Top
            ) {
                // the photo is drawn inside the card or below it
                val insideBitmap = if (event.coverAsCard) coverBitmap else null
                // The tinted tone is recomputed only when the inside photo, the card blur or the
                // base tone changes. Without an inside photo the card keeps the plain tone.
                val cardTone = remember(insideBitmap, cardBlur.intValue, tone) {
                    insideBitmap?.let { cardPhotoTone(it, tone, cardBlur.intValue) } ?: tone
                }
                val belowBitmap = if (event.coverAsCard) null else coverBitmap
                // photoBelow also shrinks the card's bottom padding from 24 to 22 dp and is passed
                // on to TemplateBody.
                val photoBelow = coverItem != null && belowBitmap != null
                val shape = RoundedCornerShape(24.dp)
                Box(
                    cardModifier
                        .fillMaxWidth()
                        .clip(shape)
                        .background(cardTone.background)
                        .border(1.dp, cardTone.line, shape)
                ) {
                    if (insideBitmap != null) {
                        CardPhotoInside(
                            insideBitmap, tone.background, cardBlur.intValue, cardTone.line, shape,
                            Modifier.matchParentSize()
                        )
                    }
                    Column(Modifier.fillMaxWidth()) {
                        Box(
                            Modifier.padding(
                                start = 24.dp, top = 26.dp, end = 24.dp,
                                bottom = if (photoBelow) 22.dp else 24.dp
                            )
                        ) {
                            // cardTone equals the base tone unless a photo is drawn inside the
                            // card.
                            TemplateBody(event, timing, cardTone, fontFamily, false, !photoBelow)
                        }
                        if (coverItem != null && belowBitmap != null) {
                            // tapping the photo below the card opens the viewer
                            val anchorKey = photoAnchorKey("moment-cover-" + event.id)
                            CardPhotoBelow(
                                belowBitmap, tone.line, Modifier.photoThumbAnchor(anchorKey),
                                { showViewer.value = true }
                            )
                            // showViewer is remembered per event in DetailLayout, so the viewer
                            // closes when another event is shown.
                            if (showViewer.value) {
                                PhotoViewer(belowBitmap, anchorKey) { showViewer.value = false }
                            }
                        }
                    }
                }
                // Notes that are empty or whitespace only are left out, so no gap appears above
                // the buttons.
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
                    // Toggles bgOpen in DetailScreen, the same flag that shifts the top inset,
                    // changes the bottom padding and triggers the scroll to the options.
                    GhostButton(
                        "更换背景", { onShowBackdropOptions(!showBackdropOptions) },
                        color = uiTone.ink, hairline = hairline
                    )
                    // The cast button appears only when a cast callback is given.
                    onCast?.let {
                        GhostButton("投放背屏", it, color = uiTone.ink, hairline = hairline)
                    }
                }
                AnimatedVisibility(
                    visible = showBackdropOptions,
                    modifier = Modifier.padding(start = 4.dp, top = 12.dp)
                ) {
                    // Here onPhotoBlur itself is the commit callback; the local blur state is
                    // already current because the sliders write it on every step.
                    AppearanceControls(
                        backdropItem, uiTone, pageBlur, onPhotoBlur, event, coverItem, cardBlur,
                        backdropBusy, pageLoading, backdropPicker, onBackdropChange, context, segmentedTone,
                        cardPhotoBusy, cardLoading, cardPhotoPicker, onCardPhotoChange
                    )
                }
            }
        }
        // Drawn after the scrolling column, so content scrolled upward fades into the screen
        // colour over the top 84 dp under the top bar.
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
                    CircleIconButton(
                        DaymarkIcons.pin, if (event.pinned) "取消置顶" else "置顶",
                        onClick = onTogglePin, selected = event.pinned, iconTint = uiTone.ink.copy(alpha = 0.9f),
                        hairline = hairline, fill = uiTone.background
                    )
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // This bar only enters fullscreen; once in fullscreen the stage takes over and
                    // its own bar offers the way back.
                    CircleIconButton(
                        DaymarkIcons.expand, "全屏查看",
                        onClick = onFullScreen, iconTint = uiTone.ink.copy(alpha = 0.9f),
                        hairline = hairline, fill = uiTone.background
                    )
                    CircleIconButton(
                        DaymarkIcons.edit, "编辑",
                        onClick = onEdit, iconTint = uiTone.ink.copy(alpha = 0.9f), hairline = hairline,
                        fill = uiTone.background
                    )
                    CircleIconButton(
                        DaymarkIcons.more, "更多",
                        onClick = onMore, iconTint = uiTone.ink.copy(alpha = 0.9f), hairline = hairline,
                        fill = uiTone.background
                    )
                }
            }
            // the 「时迹 DAYMARK」 wordmark
            Row(verticalAlignment = Alignment.CenterVertically) {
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
