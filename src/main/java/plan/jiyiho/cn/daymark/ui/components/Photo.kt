/*
 * Decodes photo files into bitmaps off the main thread and shows them in a full-screen dialog that
 * pages through one or more images. rememberPhoto holds its result in state keyed on the file, and
 * the single-image PhotoViewer overloads forward to PhotoPagerViewer with a count of one.
 * PhotoPagerViewer shares one drag offset and one photo shell across the dismiss gesture,
 * backdrop, pager transform and buttons. Every close path goes through requestClose first, so the
 * shell can run its exit transition before onClose.
 */
package plan.jiyiho.cn.daymark.ui.components

import android.view.WindowManager
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import plan.jiyiho.cn.daymark.data.MediaFiles
import plan.jiyiho.cn.daymark.ui.dismissAlpha
import plan.jiyiho.cn.daymark.ui.dragDownToDismiss
import plan.jiyiho.cn.daymark.ui.icons.DaymarkIcons
import plan.jiyiho.cn.daymark.ui.pressHaptic
import plan.jiyiho.cn.daymark.ui.theme.LocalDaymark

/**
 * 照片异步加载：maxEdge ≤ 512 时优先用缩略图文件，解码一律走 IO，不阻塞 UI 线程。
 */
@Composable
fun rememberPhoto(file: File?, maxEdge: Int): ImageBitmap? {
    val ctx = androidx.compose.ui.platform.LocalContext.current.applicationContext
    // The key joins path, byte length and last-modified time, but it is recomputed only when the
    // file argument changes. A null file gives a null key.
    val key = remember(file) { file?.let { "${it.absolutePath}:${it.length()}:${it.lastModified()}" } }
    // The state resets to null whenever the key changes, so callers see the loading case instead
    // of the previous file's image.
    var bitmap by remember(key) { mutableStateOf<ImageBitmap?>(null) }
    LaunchedEffect(key) {
        // A null file yields null without switching dispatchers. If the key changes mid-decode,
        // LaunchedEffect cancels this coroutine, so a stale result is not assigned.
        bitmap = if (file == null) null else withContext(Dispatchers.IO) {
            // For a maxEdge of 512 or less, such as 256, the thumbnail from ensureThumb is
            // decoded, falling back to the original when it returns null. maxEdge is not part of
            // the key, so changing it alone keeps the loaded bitmap.
            val src = if (maxEdge <= 512) MediaFiles.ensureThumb(ctx, file) ?: file else file
            // A failed decode leaves the bitmap null, which looks the same as still loading.
            MediaFiles.decode(src, maxEdge)?.asImageBitmap()
        }
    }
    return bitmap
}

// 单张大图查看：点击、下拉或返回键关闭。
@Composable
fun PhotoViewer(bitmap: ImageBitmap, onClose: () -> Unit) {
    PhotoViewer(bitmap, anchorKey = null, onClose = onClose)
}

// anchorKey：对应缩略图的 key，用于定位进出场转场；可为 null。
@Composable
fun PhotoViewer(bitmap: ImageBitmap, anchorKey: String?, onClose: () -> Unit) {
    // The fixed key is wrapped in a remembered lambda so the same function instance survives
    // recomposition. With count 1, paging controls never appear.
    PhotoPagerViewer(
        count = 1,
        onClose = onClose,
        anchorKeyAt = if (anchorKey == null) null else remember(anchorKey) { { _: Int -> anchorKey } },
        bitmapAt = { bitmap },
    )
}

/**
 * 多图查看器：左右箭头 / 轻扫换页；只有一张时不显示翻页控件。
 *  - [count]：图片总数；当前页两侧各预先组合 1 页。
 *  - [bitmapAt]：某页的解码图；null → 显示加载指示。
 *  - [anchorKeyAt]：某页对应的缩略图 key，用于定位进出场转场。
 *  - [pageLabel]：某页的标签文字，显示在翻页按钮左侧。
 *  - 初始页 = [page]；换页时以当前页的锚点重新 [PhotoShell.bind]。
 */
@Composable
fun PhotoPagerViewer(
    count: Int,
    page: Int = 0,
    onClose: () -> Unit,
    anchorKeyAt: ((Int) -> String?)? = null,
    pageLabel: (Int) -> String? = { null },
    bitmapAt: @Composable (Int) -> ImageBitmap?,
) {
    val t = LocalDaymark.current
    val interactionSource = remember { MutableInteractionSource() }
    // Both swiping and the arrow buttons depend on this, so one image gets neither.
    val pagerEnabled = count > 1
    val scope = rememberCoroutineScope()
    // The drag offset is in pixels and is read by the tap guard, the layer transform and
    // requestClose.
    val dragOffset = remember { mutableFloatStateOf(0f) }
    // Only the starting page's anchor seeds the shell; later pages are bound by the effect inside
    // the dialog.
    val initAnchor = anchorKeyAt?.invoke(page)?.let { photoThumbRect(it) }
    val shell = rememberPhotoShell(initAnchor)
    pressHaptic(interactionSource)
    // shell 不接管关闭动画时直接关闭。
    fun close() {
        // requestClose returns false when it does not take over the animation, and then onClose
        // runs at once.
        if (!shell.requestClose(onClose, dragOffset)) onClose()
    }
    // The back key arrives here and takes the same close path as the buttons and the drag.
    Dialog(
        onDismissRequest = remember(shell, onClose) { ::close },
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        // pageCount 用 () -> Int 形式。
        val pagerState = rememberPagerState(
            initialPage = page.coerceIn(0, (count - 1).coerceAtLeast(0)),
            pageCount = { count },
        )
        // 各页位图的宽高比，供转场使用。
        val pageAspects = remember { mutableStateMapOf<Int, Float>() }
        // 换页时按当前页的缩略图位置与宽高比重新绑定 shell。
        val currentPage = pagerState.currentPage
        // The effect is also keyed on the page's aspect, so it binds once with null, then rebinds
        // after that page's bitmap records its ratio.
        LaunchedEffect(currentPage, pageAspects[currentPage]) {
            shell.bind(photoThumbRect(anchorKeyAt?.invoke(currentPage)), pageAspects[currentPage])
        }
        Box(
            modifier = Modifier.fillMaxSize()
                .clickable(interactionSource = interactionSource, indication = null) {
                    // A tap is ignored while the photo is dragged down or already closing, so
                    // close is not started twice.
                    if (dragOffset.floatValue <= 0f && !shell.closing) close()
                }
                .dragDownToDismiss(
                    offsetY = dragOffset,
                    enabled = !shell.closing,
                    commitDistance = 110.dp,
                    canStartDrag = { !shell.transformActive },
                    onDismiss = remember(shell, onClose) { ::close },
                )
                // 下拉时整体跟手下移并变淡；关闭转场期间透明度保持 1。
                .graphicsLayer {
                    // These state reads happen inside the layer block, so drag changes only redraw
                    // the layer without recomposing.
                    translationY = dragOffset.floatValue
                    alpha = if (shell.closing) 1f
                    else dismissAlpha(dragOffset.floatValue, size.height)
                },
        ) {
            // 清除 Dialog 窗口的 FLAG_DIM_BEHIND，压暗改由下面的纸屏承担。
            val view = LocalView.current
            // SideEffect runs after every composition; if the parent is not a
            // DialogWindowProvider, the safe casts make it do nothing.
            SideEffect {
                (view.parent as? DialogWindowProvider)?.window
                    ?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            }
            // 纸屏背景，透明度随 shell.backdropAlpha 变化。
            Box(
                Modifier
                    .fillMaxSize()
                    .background(t.paper0)
                    .graphicsLayer { alpha = shell.backdropAlpha },
            )
            // The shell transform sits on the padded container, so the whole pager moves and
            // scales as one during enter and exit.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(vertical = 48.dp, horizontal = 8.dp)
                    .photoShellTransform(shell),
            ) {
                // Composing one page on each side calls bitmapAt for the neighbours early, so
                // their loading can start before a swipe.
                HorizontalPager(
                    state = pagerState,
                    modifier = Modifier.fillMaxSize(),
                    beyondViewportPageCount = 1,
                    userScrollEnabled = pagerEnabled && !shell.closing,
                ) { i ->
                    val b = bitmapAt(i)
                    // A page whose bitmap is not ready yet shows a centred spinner in its place.
                    if (b == null) {
                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator(color = t.ink1, strokeWidth = 2.dp)
                        }
                    } else {
                        // The height is converted to a float so the division keeps its fraction:
                        // 4000×3000 gives 1.333 rather than 1.
                        LaunchedEffect(i, b) { pageAspects[i] = b.width / b.height.toFloat() }
                        Image(
                            bitmap = b,
                            contentDescription = "照片",
                            modifier = Modifier.fillMaxSize()
                                .photoBlurIn(anchorKeyAt?.invoke(i)),  // 按锚点 key 模糊淡入
                            contentScale = ContentScale.Fit,  // 等比适配画框，不裁切
                        )
                    }
                }
            }
            // 关闭转场期间隐藏顶部控件。
            if (!shell.closing) {
                CircleIconButton(
                    icon = DaymarkIcons.back, label = "关闭", onClick = remember(shell, onClose) { ::close },
                    modifier = Modifier.align(Alignment.TopStart).statusBarsPadding()
                        .padding(start = 20.dp, top = 8.dp),
                )
                if (pagerEnabled) {
                    // Both arrow targets are computed from this one snapshot of the current page.
                    val current = pagerState.currentPage
                    Row(
                        modifier = Modifier.align(Alignment.TopEnd).statusBarsPadding()
                            .padding(end = 20.dp, top = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The label appears only when pageLabel returns text; the default returns
                        // null for every page.
                        pageLabel(current)?.let {
                            Text(it, fontSize = 12.5.sp, color = t.ink2,
                                modifier = Modifier.padding(end = 6.dp))
                        }
                        // The button is disabled on the first page, so the target never drops
                        // below 0.
                        CircleIconButton(
                            icon = DaymarkIcons.chevronLeft, label = "上一张",
                            onClick = { scope.launch { pagerState.animateScrollToPage(current - 1) } },
                            enabled = current > 0,
                        )
                        Spacer(Modifier.width(6.dp))
                        // The button is disabled on the last page; with count 5, page 4 turns it
                        // off.
                        CircleIconButton(
                            icon = DaymarkIcons.chevronRight, label = "下一张",
                            onClick = { scope.launch { pagerState.animateScrollToPage(current + 1) } },
                            enabled = current < count - 1,
                        )
                    }
                }
            }
        }
    }
}
