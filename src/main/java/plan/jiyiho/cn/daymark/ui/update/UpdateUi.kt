/*
 * Renders the app-update UI as two composables: a dismissable bottom sheet and a blocking centered
 * dialog. Both take the current UpdatePhase, an optional release, download progress and byte
 * counts, plus callbacks, and keep no update state of their own apart from the sheet's drag
 * offset. Each phase picks a heading, optional notes or progress track, and a set of buttons wired
 * to those callbacks. Phases that need the release render nothing when it is null. Private helpers
 * turn sizes into one-decimal MB labels and timestamps into month/day labels.
 */
package plan.jiyiho.cn.daymark.ui.update

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import plan.jiyiho.cn.daymark.data.update.UpdateRelease
import plan.jiyiho.cn.daymark.ui.dragDownToDismiss
import plan.jiyiho.cn.daymark.ui.components.BrandMark
import plan.jiyiho.cn.daymark.ui.components.GhostButton
import plan.jiyiho.cn.daymark.ui.components.InkButton
import plan.jiyiho.cn.daymark.ui.components.pressable
import plan.jiyiho.cn.daymark.ui.icons.DaymarkIcons
import plan.jiyiho.cn.daymark.ui.theme.DaymarkFonts
import plan.jiyiho.cn.daymark.ui.theme.LocalDaymark
import plan.jiyiho.cn.daymark.ui.theme.easeOut

@Composable
fun UpdateSheet(
    visible: Boolean,
    phase: UpdatePhase,
    release: UpdateRelease?,
    progress: Float,
    downloaded: Long,
    installedVersion: String,
    onDownload: () -> Unit,
    onCancel: () -> Unit,
    onInstall: () -> Unit,
    onRetry: () -> Unit,
    onClose: () -> Unit,
) {
    val colors = LocalDaymark.current
    // While downloading, the sheet cannot be dismissed by scrim tap or drag; this flag gates both
    // paths, and the Downloading branch offers only a cancel button.
    val closable = phase != UpdatePhase.Downloading
    // Vertical drag offset in pixels, shared by both dragDownToDismiss modifiers and read by
    // graphicsLayer to move the sheet.
    val sheetY = remember { mutableFloatStateOf(0f) }
    // Resets the offset each time the sheet is shown, so a drag left over from the last showing
    // does not open the sheet already shifted down; nothing happens when visible turns false.
    LaunchedEffect(visible) { if (visible) sheetY.floatValue = 0f }
    // The scrim has its own AnimatedVisibility so it only fades while the sheet below slides.
    AnimatedVisibility(visible, enter = fadeIn(tween(160)), exit = fadeOut(tween(140))) {
        Box(
            Modifier
                .fillMaxSize()
                .background(colors.scrim.copy(alpha = .32f))
                .pressable(remember { MutableInteractionSource() }) {
                    // Tapping the scrim closes only when closable, matching the drag rule.
                    if (closable) onClose()
                },
        )
    }
    // slideInVertically { it } uses the sheet's full height as the start offset, so it enters from
    // just below the screen and leaves the same way.
    AnimatedVisibility(
        visible = visible,
        enter = slideInVertically { it } + fadeIn(tween(140)),
        exit = slideOutVertically { it } + fadeOut(tween(160)),
    ) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
            // dragDownToDismiss comes before graphicsLayer in the chain, and both read the same
            // sheetY; the callback checks closable again before calling onClose.
            Column(
                modifier = Modifier
                    .dragDownToDismiss(sheetY, closable, 80.dp) {
                        if (closable) onClose()
                    }
                    .graphicsLayer { translationY = sheetY.floatValue }
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(topStart = 26.dp, topEnd = 26.dp))
                    .background(colors.paper0)
                    .border(1.dp, colors.line, RoundedCornerShape(topStart = 26.dp, topEnd = 26.dp))
                    .navigationBarsPadding()
                    .padding(start = 20.dp, top = 10.dp, end = 20.dp, bottom = 30.dp),
            ) {
                // The grab-handle column carries its own drag handler with the same state,
                // threshold and guard as the whole sheet.
                Column(
                    Modifier
                        .fillMaxWidth()
                        .dragDownToDismiss(sheetY, closable, 80.dp) {
                            if (closable) onClose()
                        },
                ) {
                    SheetGrab()
                }
                // Each release-dependent branch uses release?.let, so a null release leaves only
                // the grab handle visible in that phase.
                when (phase) {
                    UpdatePhase.Checking -> CheckingRow()
                    UpdatePhase.Available -> release?.let {
                        UpdateHead("发现新版本", releaseMeta(it), it.versionName)
                        UpdateNotes(it.notes)
                        InkButton("下载并安装", onClick = onDownload, modifier = Modifier.fillMaxWidth(), height = 44.dp)
                        GhostButton("稍后", onClick = onClose, modifier = Modifier.fillMaxWidth().padding(top = 10.dp), height = 44.dp)
                    }
                    UpdatePhase.Downloading -> release?.let {
                        DownloadHead(progress)
                        UpdateTrack(progress, modifier = Modifier.padding(top = 18.dp, bottom = 10.dp))
                        DownloadMeta(downloaded, it, modifier = Modifier.padding(bottom = 16.dp))
                        GhostButton("取消", onClick = onCancel, modifier = Modifier.fillMaxWidth(), height = 44.dp)
                    }
                    UpdatePhase.Downloaded -> release?.let {
                        UpdateHead("已下载", sizeLabel(it.size), it.versionName)
                        InkButton("安装", onClick = onInstall, modifier = Modifier.fillMaxWidth(), height = 44.dp)
                        GhostButton("稍后", onClick = onClose, modifier = Modifier.fillMaxWidth().padding(top = 10.dp), height = 44.dp)
                    }
                    UpdatePhase.Failed -> release?.let {
                        // Meta is version and size joined by " · ", with the size dropped when
                        // sizeLabel returns empty; e.g. version "1.2.0" with size 5242880 gives
                        // "1.2.0 · 5.0 MB", and with size 0 gives just "1.2.0".
                        FailedHead("下载中断", listOfNotNull(it.versionName, sizeLabel(it.size).takeIf(String::isNotEmpty)).joinToString(" · "))
                        InkButton("重试", onClick = onRetry, modifier = Modifier.fillMaxWidth(), height = 44.dp)
                        GhostButton("稍后", onClick = onClose, modifier = Modifier.fillMaxWidth().padding(top = 10.dp), height = 44.dp)
                    }
                    // A failed check needs no release, so this branch always renders.
                    UpdatePhase.CheckFailed -> {
                        FailedHead("没读到更新信息", "检查一下网络再试")
                        InkButton("重试", onClick = onRetry, modifier = Modifier.fillMaxWidth(), height = 44.dp)
                        GhostButton("关闭", onClick = onClose, modifier = Modifier.fillMaxWidth().padding(top = 10.dp), height = 44.dp)
                    }
                    // Latest and Idle share one view that shows the installed version string
                    // passed in by the caller.
                    UpdatePhase.Latest,
                    UpdatePhase.Idle -> {
                        LatestResult(installedVersion)
                        GhostButton("关闭", onClick = onClose, modifier = Modifier.fillMaxWidth(), height = 44.dp)
                    }
                }
            }
        }
    }
}

/**
 * Blocking update dialog with no close callback: the scrim swallows taps, and most phases end in
 * an action button; the browser button offers an alternative download path.
 */
@Composable
fun ForcedUpdateDialog(
    visible: Boolean,
    phase: UpdatePhase,
    release: UpdateRelease?,
    progress: Float,
    downloaded: Long,
    onDownload: () -> Unit,
    onCancel: () -> Unit,
    onInstall: () -> Unit,
    onBrowser: () -> Unit,
) {
    val colors = LocalDaymark.current
    AnimatedVisibility(visible, enter = fadeIn(tween(160)), exit = fadeOut(tween(160))) {
        Box(
            Modifier
                .fillMaxSize()
                .background(colors.scrim.copy(alpha = .32f))
                .pointerInput(Unit) {
                    // The empty tap detector consumes taps on the scrim, so they neither dismiss
                    // anything nor reach content underneath.
                    detectTapGestures { }
                },
            contentAlignment = Alignment.Center,
        ) {
            // The inner transition state starts false and is retargeted to visible on every
            // recomposition, so the card plays its fade-and-scale entrance even when the dialog is
            // composed already visible.
            AnimatedVisibility(
                visibleState = remember { MutableTransitionState(false) }.apply { targetState = visible },
                enter = fadeIn(tween(160)) + scaleIn(
                    tween(
                        200,
                        easing = easeOut,
                    ),
                    initialScale = .96f,
                ),
                exit = fadeOut(tween(160)),
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 24.dp)
                        .widthIn(max = 380.dp)
                        .clip(RoundedCornerShape(24.dp))
                        .background(colors.paper0)
                        .border(1.dp, colors.line, RoundedCornerShape(24.dp))
                        .pointerInput(Unit) {
                            // The card also consumes taps so they do not fall through to the
                            // scrim.
                            detectTapGestures { }
                        }
                        .padding(start = 20.dp, top = 22.dp, end = 20.dp, bottom = 20.dp),
                ) {
                    BrandRow()
                    // Only four phases have content here; Checking, CheckFailed, Latest and Idle
                    // show just the brand row.
                    when (phase) {
                        UpdatePhase.Available -> release?.let {
                            UpdateHead("发现新版本", releaseMeta(it), it.versionName)
                            UpdateNotes(it.notes, bottomPadding = 20.dp)
                            InkButton("立即更新", onClick = onDownload, modifier = Modifier.fillMaxWidth(), height = 44.dp)
                            GhostButton("浏览器下载", onClick = onBrowser, modifier = Modifier.fillMaxWidth().padding(top = 10.dp), height = 44.dp)
                        }
                        UpdatePhase.Downloading -> release?.let {
                            DownloadHead(progress)
                            UpdateTrack(progress, modifier = Modifier.padding(top = 20.dp, bottom = 10.dp))
                            DownloadMeta(downloaded, it, modifier = Modifier.padding(bottom = 16.dp))
                            GhostButton("取消", onClick = onCancel, modifier = Modifier.fillMaxWidth(), height = 44.dp)
                        }
                        // Downloaded offers only the install button, with no way to postpone.
                        UpdatePhase.Downloaded -> release?.let {
                            UpdateHead("已下载", sizeLabel(it.size), it.versionName)
                            InkButton("安装", onClick = onInstall, modifier = Modifier.fillMaxWidth(), height = 44.dp)
                        }
                        UpdatePhase.Failed -> release?.let {
                            // Unlike the sheet, the version goes in the right-hand accent slot and
                            // the size, possibly empty, is the subtitle.
                            FailedHead("下载中断", sizeLabel(it.size), it.versionName)
                            // Retry reuses onDownload; this dialog has no separate retry callback.
                            InkButton("重试", onClick = onDownload, modifier = Modifier.fillMaxWidth(), height = 44.dp)
                            GhostButton("浏览器下载", onClick = onBrowser, modifier = Modifier.fillMaxWidth().padding(top = 10.dp), height = 44.dp)
                        }
                        else -> Unit
                    }
                }
            }
        }
    }
}

/**
 * Centered 36×4 dp pill above the sheet content, with 16 dp below it.
 */
@Composable
private fun SheetGrab() {
    val colors = LocalDaymark.current
    Box(
        Modifier
            .fillMaxWidth()
            .padding(bottom = 16.dp),
        contentAlignment = Alignment.Center,
    ) {
        Box(
            Modifier
                .width(36.dp)
                .height(4.dp)
                .clip(CircleShape)
                .background(colors.lineStrong),
        )
    }
}

/**
 * Brand mark and app name row at the top of the forced dialog.
 */
@Composable
private fun BrandRow() {
    val colors = LocalDaymark.current
    Row(
        modifier = Modifier.padding(bottom = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BrandMark(markSize = 23.dp)
        Spacer(Modifier.width(10.dp))
        Text(
            "时迹",
            color = colors.ink1,
            fontSize = 15.sp,
            fontFamily = DaymarkFonts.display,
            letterSpacing = 2.sp,
            lineHeight = 15.sp,
        )
    }
}

/**
 * Fixed 96 dp row with a small spinner, so the sheet keeps a steady height while checking.
 */
@Composable
private fun CheckingRow() {
    val colors = LocalDaymark.current
    Row(
        Modifier
            .fillMaxWidth()
            .height(96.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CircularProgressIndicator(Modifier.size(18.dp), color = colors.ink2, strokeWidth = 1.6.dp)
        Spacer(Modifier.width(11.dp))
        Text("正在检查", color = colors.ink1, fontSize = 13.sp, letterSpacing = .6.sp)
    }
}

/**
 * Centered check icon, heading and installed version in mono type for the Latest and Idle phases.
 */
@Composable
private fun LatestResult(installedVersion: String) {
    val colors = LocalDaymark.current
    Column(
        modifier = Modifier
            .fillMaxWidth().padding(top = 14.dp, bottom = 20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            Modifier
                .size(44.dp)
                .clip(CircleShape)
                .background(colors.paper1)
                .border(1.dp, colors.line, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Icon(DaymarkIcons.check, null, Modifier.size(18.dp), tint = colors.ink1)
        }
        Text(
            "已是最新",
            color = colors.ink0,
            fontSize = 16.sp,
            letterSpacing = .4.sp,
            modifier = Modifier.padding(top = 14.dp),
        )
        Text(
            installedVersion,
            color = colors.ink2,
            fontSize = 12.5.sp,
            fontFamily = DaymarkFonts.mono,
            letterSpacing = .6.sp,
            modifier = Modifier.padding(top = 6.dp),
        )
    }
}

/**
 * Title and optional meta stack on the left and take the remaining width, so the version sits at
 * the right edge; an empty meta or version string omits that Text entirely.
 */
@Composable
private fun UpdateHead(title: String, meta: String, version: String) {
    val colors = LocalDaymark.current
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                title,
                color = colors.ink0,
                fontSize = 15.5.sp,
                fontWeight = FontWeight.Medium,
                letterSpacing = .2.sp,
                lineHeight = 21.sp,
            )
            // releaseMeta and sizeLabel return "" when they have nothing to show, and that empty
            // value is tested here.
            if (meta.isNotEmpty()) {
                Text(
                    meta,
                    color = colors.ink2,
                    fontSize = 12.sp,
                    letterSpacing = .3.sp,
                    modifier = Modifier.padding(top = 6.dp),
                )
            }
        }
        if (version.isNotEmpty()) {
            Text(
                version,
                color = colors.accent,
                fontSize = 16.sp,
                fontFamily = DaymarkFonts.mono,
                letterSpacing = .4.sp,
                lineHeight = 21.sp,
                textAlign = TextAlign.End,
                modifier = Modifier.padding(start = 14.dp),
            )
        }
    }
}

/**
 * Same two-column layout as UpdateHead, but extra is not end-aligned, and a fixed gap is appended
 * after the row.
 */
@Composable
private fun FailedHead(title: String, sub: String, extra: String = "") {
    val colors = LocalDaymark.current
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Top,
    ) {
        Column(Modifier.weight(1f)) {
            Text(
                title,
                color = colors.ink0,
                fontSize = 15.5.sp,
                fontWeight = FontWeight.Medium,
                letterSpacing = 0.2.sp,
                lineHeight = 21.sp,
            )
            if (sub.isNotEmpty()) {
                Text(
                    sub,
                    color = colors.ink2,
                    fontSize = 12.sp,
                    letterSpacing = 0.3.sp,
                    modifier = Modifier.padding(top = 6.dp),
                )
            }
        }
        if (extra.isNotEmpty()) {
            Text(
                extra,
                color = colors.accent,
                fontSize = 16.sp,
                fontFamily = DaymarkFonts.mono,
                letterSpacing = 0.4.sp,
                lineHeight = 21.sp,
                modifier = Modifier.padding(start = 14.dp),
            )
        }
    }
    // A composable emits into its caller's layout, so this spacer becomes a sibling of the row in
    // the parent Column and puts 20 dp before the buttons that follow.
    Spacer(Modifier.height(20.dp))
}

/**
 * Bulleted release notes; bottomPadding lets the dialog use 20 dp where the sheet uses the 22 dp
 * default.
 */
@Composable
private fun UpdateNotes(notes: List<String>, bottomPadding: Dp = 22.dp) {
    val colors = LocalDaymark.current
    // Returning early with no notes also skips the top and bottom padding, so no blank gap is
    // left.
    if (notes.isEmpty()) {
        return
    }
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 18.dp, bottom = bottomPadding),
        verticalArrangement = Arrangement.spacedBy(9.dp),
    ) {
        // Each note becomes a row with a small dot and wrapping text, spaced 9 dp from the next.
        notes.forEach { line ->
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                // The 8 dp top padding pushes the dot down to sit beside the first text line
                // instead of the row's top edge.
                Box(
                    Modifier
                        .padding(top = 8.dp)
                        .size(3.5.dp)
                        .clip(CircleShape)
                        .background(colors.ink3),
                )
                Spacer(Modifier.width(9.dp))
                Text(
                    line,
                    color = colors.ink1,
                    fontSize = 12.8.sp,
                    letterSpacing = .2.sp,
                    lineHeight = 20.sp,
                )
            }
        }
    }
}

/**
 * Shows the percentage as progress times 100, rounded to the nearest whole number, e.g. 0.456
 * gives 45.6 and shows "46%".
 */
@Composable
private fun DownloadHead(progress: Float) {
    val colors = LocalDaymark.current
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(
            "正在下载",
            color = colors.ink0,
            fontSize = 15.5.sp,
            fontWeight = FontWeight.Medium,
            letterSpacing = .2.sp,
            modifier = Modifier.weight(1f),
        )
        Text(
            "${(progress * 100).roundToInt()}%",
            color = colors.ink0,
            fontSize = 15.sp,
            fontFamily = DaymarkFonts.mono,
            letterSpacing = .3.sp,
        )
    }
}

/**
 * Thin progress bar whose fill width follows progress through a 160 ms linear animation.
 */
@Composable
private fun UpdateTrack(progress: Float, modifier: Modifier = Modifier) {
    val colors = LocalDaymark.current
    // Animate the fill width smoothly between progress updates.
    val animated by animateFloatAsState(progress.coerceIn(0f, 1f), tween(160, easing = LinearEasing), label = "updateTrack")
    Box(
        modifier
            .fillMaxWidth()
            .height(4.dp)
            .clip(RoundedCornerShape(2.dp))
            .background(colors.paper3),
        contentAlignment = Alignment.TopStart,
    ) {
        // The fill takes the animated value as a width fraction, e.g. 0.25 fills a quarter of the
        // track; the clamp above keeps the fraction within 0 to 1.
        Box(
            Modifier
                .fillMaxHeight()
                .fillMaxWidth(animated)
                .background(colors.ink0),
        )
    }
}

/**
 * Shows bytes received over total release size, both in MB, e.g. 1572864 and 10485760 give "1.5 MB
 * / 10.0 MB"; a release size of 0 shows as "0.0 MB" here.
 */
@Composable
private fun DownloadMeta(downloaded: Long, release: UpdateRelease, modifier: Modifier = Modifier) {
    val colors = LocalDaymark.current
    Text(
        "${mb(downloaded)} MB / ${mb(release.size)} MB",
        color = colors.ink2,
        fontSize = 11.5.sp,
        fontFamily = DaymarkFonts.mono,
        letterSpacing = 0.4.sp,
        modifier = modifier,
    )
}

/**
 * Joins the size label and the date label with " · ", leaving out whichever is missing; when both
 * are missing it returns "" and UpdateHead hides the meta line.
 */
private fun releaseMeta(release: UpdateRelease): String =
    listOfNotNull(sizeLabel(release.size).takeIf(String::isNotEmpty), releaseDateLabel(release.publishedAt))
        .joinToString(" · ")

/**
 * Zero or negative sizes give an empty label, which callers treat as "no size".
 */
private fun sizeLabel(size: Long): String = if (size > 0) "${mb(size)} MB" else ""

/**
 * Converts bytes to binary megabytes (1024 × 1024) rounded to one decimal, e.g. 1100000 bytes
 * gives 1.049 and shows "1.0"; String.format uses the default locale, so the decimal separator
 * follows device settings.
 */
private fun mb(bytes: Long): String = "%.1f".format(bytes / 1024.0 / 1024.0)

/**
 * Takes the first four-digit-year, two-digit-month, two-digit-day pattern found anywhere in the
 * string and returns month and day as integers, dropping leading zeros, so month 03 and day 07
 * give "3月7日"; the year is ignored.
 */
private fun releaseDateLabel(at: String?): String? {
    if (at == null) return null
    // The regex is unanchored, so a full timestamp with a time part still matches; no match
    // returns null and releaseMeta omits the date.
    val match = Regex("""\d{4}-(\d{2})-(\d{2})""").find(at) ?: return null
    // Each group is exactly two digits, so toIntOrNull succeeds after a match; only null input or
    // a failed match yields null.
    val month = match.groupValues[1].toIntOrNull() ?: return null
    val day = match.groupValues[2].toIntOrNull() ?: return null
    return "${month}月${day}日"
}
