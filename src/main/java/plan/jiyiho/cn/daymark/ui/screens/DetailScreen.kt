package plan.jiyiho.cn.daymark.ui.screens

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.lerp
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
import plan.jiyiho.cn.daymark.domain.TimingCalculator
import plan.jiyiho.cn.daymark.ui.rememberNow
import plan.jiyiho.cn.daymark.ui.components.SegmentedTone
import plan.jiyiho.cn.daymark.ui.components.canvasChromeTone
import plan.jiyiho.cn.daymark.ui.components.eventCanvasColor
import plan.jiyiho.cn.daymark.ui.components.eventTone
import plan.jiyiho.cn.daymark.ui.components.rememberPhoto
import plan.jiyiho.cn.daymark.ui.theme.DaymarkFonts
import plan.jiyiho.cn.daymark.ui.theme.LocalDaymark
import plan.jiyiho.cn.daymark.ui.theme.SystemBarIcons
import plan.jiyiho.cn.daymark.ui.theme.findActivity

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
    onBackdropChange: (MediaFiles.IncomingImage, (Boolean) -> Unit) -> Unit,
    onCardPhotoChange: (MediaFiles.IncomingImage, Boolean, (Boolean) -> Unit) -> Unit,
    onPhotoBlur: (Boolean, Int) -> Unit,
    modifier: Modifier = Modifier,
    contentModifier: Modifier = Modifier,
) {
    val colors = LocalDaymark.current
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val now = rememberNow()
    // Every piece of UI state is keyed on the event id, so opening a different event starts with
    // the menu and panels closed and no stale busy or error flags. The blur values fall back to 40
    // only while event is null.
    var menuOpen by remember(event?.id) { mutableStateOf(false) }
    var bgOpen by remember(event?.id) { mutableStateOf(false) }
    var fullscreen by remember(event?.id) { mutableStateOf(false) }
    var forcedLandscape by remember(event?.id) { mutableStateOf(false) }
    var backdropBusy by remember(event?.id) { mutableStateOf(false) }
    var backdropFailed by remember(event?.id) { mutableStateOf(false) }
    var cardPhotoBusy by remember(event?.id) { mutableStateOf(false) }
    var cardPhotoFailed by remember(event?.id) { mutableStateOf(false) }
    var pageBlur by remember(event?.id) { mutableIntStateOf(event?.pagePhotoBlur ?: 40) }
    var cardBlur by remember(event?.id) { mutableIntStateOf(event?.cardPhotoBlur ?: 40) }

    // Picks up stored blur changes for the same event. The slider callbacks set pageBlur and
    // cardBlur directly first, so the sheet follows the drag before the saved value comes back.
    LaunchedEffect(event?.pagePhotoBlur) {
        if (event != null) {
            pageBlur = event.pagePhotoBlur
        }
    }
    LaunchedEffect(event?.cardPhotoBlur) {
        if (event != null) {
            cardBlur = event.cardPhotoBlur
        }
    }

    // A null uri means the picker was cancelled, and the current state is left as it is. Busy is
    // set before the copy so the sheet shows progress. The copy runs on the IO dispatcher, and a
    // failed copy ends the attempt without calling onBackdropChange.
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
            // The callback alone clears busy, so the indicator stays up until the change reports
            // success or failure.
            onBackdropChange(incoming) { ok ->
                backdropBusy = false
                backdropFailed = !ok
            }
        }
    }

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

    // Keyed on the id, so onBack runs once per missing event, not on every recomposition.
    LaunchedEffect(event?.id) {
        if (event == null) {
            onBack()
        }
    }

    // Everything below reads event as non-null. The state, pickers and effects above are set up
    // before this return.
    if (event == null) return

    val configuration = LocalConfiguration.current
    val isLandscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    val tone = eventTone(event, colors)
    val canvasBg = eventCanvasColor(event, colors)
    val eventFont = DaymarkFonts.of(event.templateConfig.font)
    val timing = TimingCalculator.of(event, now)

    // The path is resolved again only when the item id changes, not on every recomposition.
    val file = remember(backdropItem?.id) { backdropItem?.let { MediaFiles.absolute(ctx, it.relativePath) } }
    val image = rememberPhoto(file, 1600)
    val cardFile = remember(cardItem?.id) { cardItem?.let { MediaFiles.absolute(ctx, it.relativePath) } }
    val cardPhoto = rememberPhoto(cardFile, 1200)
    // Chrome colours are recomputed only when the card photo, page blur, tone or canvas change.
    // This is why the pageBlur slider restyles the chrome.
    val chrome = remember(cardPhoto, pageBlur, tone, canvasBg) {
        canvasChromeTone(cardPhoto, canvasBg, tone, pageBlur)
    }
    val brand = chrome.ink.copy(alpha = 0.34f)
    val light = chrome.ink.luminance() > 0.5f
    val softSurface = chrome.ink.copy(alpha = 0.10f)
    // Example with dark ink: primaryText is a light chrome background if there is one, otherwise
    // white. With ink brighter than 0.5 luminance, ink itself is used.
    val primaryText = if (light) chrome.ink else chrome.background.takeIf { it.luminance() > 0.5f } ?: Color.White
    // Mirror of primaryText. Light ink pairs with a background darker than 0.4 luminance, or the
    // fixed dark colour when the background is too bright.
    val secondaryText = if (light) chrome.background.takeIf { it.luminance() < 0.4f } ?: Color(0xFF17120E) else chrome.ink
    val mutedText = chrome.muted
    val statusSegment = SegmentedTone(softSurface, primaryText, secondaryText, mutedText)
    SystemBarIcons(light)

    val view = LocalView.current
    val activity = ctx.findActivity()
    LaunchedEffect(fullscreen) {
        val window = activity?.window ?: return@LaunchedEffect
        val ctl = WindowCompat.getInsetsController(window, view)
        ctl.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        // Hiding or showing is posted to the view's queue rather than run inside the effect.
        // Swiping an edge in fullscreen brings the bars back only transiently.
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
        // isLandscape is read when fullscreen flips. If the device is already landscape, nothing
        // is locked and forcedLandscape stays false, so leaving fullscreen leaves the orientation
        // alone.
        if (fullscreen) {
            if (!isLandscape) {
                forcedLandscape = true
                activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            }
        } else if (forcedLandscape) {
            forcedLandscape = false
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
    }
    // When the screen leaves composition the system bars are shown again, and the orientation is
    // released only if this screen locked it, so later screens are not left fullscreen or stuck in
    // landscape. forcedLandscape is read at dispose time, not when the effect started.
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

    // reveal runs from 0 to 1 and drives the frame lerps below. For example, at 0.5 a phone frame
    // has 12dp side padding instead of 24dp.
    val reveal by animateFloatAsState(
        targetValue = if (fullscreen) 1f else 0f,
        animationSpec = tween(durationMillis = 340, easing = CubicBezierEasing(0.25f, 0.9f, 0.3f, 1f)),
        label = "fullscreen",
    )
    // Entering fullscreen closes the backdrop panel, so it is collapsed again on exit.
    LaunchedEffect(fullscreen) {
        if (fullscreen) {
            bgOpen = false
        }
    }
    // Only enabled while fullscreen, so back first leaves fullscreen. Otherwise it goes to the
    // normal handler.
    BackHandler(enabled = fullscreen) {
        fullscreen = false
    }
    val scrollState = rememberScrollState()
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
        if (!bgOpen) return@LaunchedEffect
        // Waits for the panel to expand first, so maxValue includes its height. Scrolling right
        // away would stop short of the panel.
        delay(340)
        scrollState.animateScrollTo(scrollState.maxValue)
    }

    val photoSheet: @Composable () -> Unit = {
        DetailPhotoSheet(
            event = event,
            backdropItem = backdropItem,
            cardItem = cardItem,
            chrome = chrome,
            statusSegment = statusSegment,
            pageBlur = pageBlur,
            cardBlur = cardBlur,
            onPageBlurChange = { value ->
                pageBlur = value
                onPhotoBlur(false, value)
            },
            onCardBlurChange = { value ->
                cardBlur = value
                onPhotoBlur(true, value)
            },
            backdropBusy = backdropBusy,
            backdropFailed = backdropFailed,
            cardPhotoBusy = cardPhotoBusy,
            cardPhotoFailed = cardPhotoFailed,
            onPickBackdrop = { backdropPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
            onPickCardPhoto = { cardPhotoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
            onBackdropChange = onBackdropChange,
            onCardPhotoChange = onCardPhotoChange,
            context = ctx,
        )
    }

    // Widths of 840dp or more use the wider padding, a taller backdrop and a taller top bar.
    val isTablet = configuration.screenWidthDp >= 840
    val horizontalPadding = if (isTablet) 44.dp else 24.dp
    val backdropHeight = if (isTablet) 340.dp else 190.dp
    val topBarHeight = if (isTablet) 60.dp else 52.dp
    val statusBarTop = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    // The first measured status bar height is kept so hiding the bars in fullscreen does not shift the layout
    val initialStatusTop = remember { statusBarTop }
    val framePadding = lerp(horizontalPadding, 0.dp, reveal)
    // On a phone with a 24dp status bar, the frame starts 52 + 24 = 76dp down and reaches 0dp once
    // fully revealed.
    val frameTop = lerp(topBarHeight + initialStatusTop, 0.dp, reveal)
    val frameBottom = lerp(if (isTablet) 24.dp else 12.dp, 0.dp, reveal)
    val frameRadius = lerp(if (isTablet) 28.dp else 18.dp, 0.dp, reveal)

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
            brand = brand,
            event = event,
            onTogglePin = onTogglePin,
            onEdit = onEdit,
            image = image,
            tone = tone,
            backdropItem = backdropItem,
            isTablet = isTablet,
            contentModifier = contentModifier,
            backdropHeight = backdropHeight,
            cardBlur = cardBlur,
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
            pageBlur = pageBlur,
            contentBottom = bottomPadding,
            tone = tone,
            contentModifier = contentModifier,
            chrome = chrome,
            cardBlur = cardBlur,
            menuOpen = menuOpen,
            onMenuOpenChange = { menuOpen = it },
            timing = timing,
            eventFont = eventFont,
            onExport = onExport,
            brand = brand,
            bgOpen = bgOpen,
            onBgOpenChange = { bgOpen = it },
            onDelete = onDelete,
            cardItem = cardItem,
            onPhotoBlur = onPhotoBlur,
            backdropBusy = backdropBusy,
            backdropFailed = backdropFailed,
            onPickBackdrop = { backdropPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
            onBackdropChange = onBackdropChange,
            context = ctx,
            statusSegment = statusSegment,
            cardPhotoBusy = cardPhotoBusy,
            cardPhotoFailed = cardPhotoFailed,
            onPickCardPhoto = { cardPhotoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
            onCardPhotoChange = onCardPhotoChange,
            onBack = onBack,
            onTogglePin = onTogglePin,
            fullscreen = fullscreen,
            onFullscreenChange = { fullscreen = it },
            onEdit = onEdit,
        )
    }
}
