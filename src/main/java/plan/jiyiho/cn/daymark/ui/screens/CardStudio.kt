/*
 * Shows a full-screen studio where the user swipes through card layouts for one post, sees a
 * rendered preview of each, and saves the chosen layout to the gallery. When the post id is set or
 * changes, one LaunchedEffect loads the image assets once, renders every style at PREVIEW_SCALE on
 * a background dispatcher, and then publishes both results into state. Pager pages read their
 * bitmap from that map by style and show a spinner until it is there. The save button stays
 * disabled until the assets are published, and a successful save closes the screen after a short
 * pause. The screen can also be closed with the system back key, the back icon, or the
 * drag-to-dismiss modifier, all of which call onDismiss.
 */
package plan.jiyiho.cn.daymark.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import plan.jiyiho.cn.daymark.domain.CirclePost
import plan.jiyiho.cn.daymark.ui.dismissAlpha
import plan.jiyiho.cn.daymark.ui.dragDownToDismiss
import plan.jiyiho.cn.daymark.ui.components.CircleIconButton
import plan.jiyiho.cn.daymark.ui.components.InkButton
import plan.jiyiho.cn.daymark.ui.icons.DaymarkIcons
import plan.jiyiho.cn.daymark.ui.theme.DaymarkFonts
import plan.jiyiho.cn.daymark.ui.theme.LocalDaymark

/**
 * 卡片工作室：左右滑切版式、实时预览、确认保存。
 *
 * 预览与导出走同一个 [PostCardExporter.render]，只是预览按 [PREVIEW_SCALE] 缩放渲染。
 */
private const val PREVIEW_SCALE = 0.6f

@Composable
fun CardStudio(post: CirclePost, onDismiss: () -> Unit) {
    val c = LocalDaymark.current
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    // Styles are remembered per post id, and the pager's page count reads styles.size, so page
    // indices always index into this same list.
    val styles = remember(post.id) { PostCardExporter.stylesFor(post) }
    val pager = rememberPagerState(pageCount = { styles.size })

    // Both states are keyed on post.id, so switching to another post resets them to null and empty
    // and the pages fall back to the loading placeholder until the effect reruns.
    var assets by remember(post.id) { mutableStateOf<CardAssets?>(null) }
    var previews by remember(post.id) { mutableStateOf<Map<PostCardStyle, ImageBitmap>>(emptyMap()) }
    var saving by remember { mutableStateOf(false) }
    var status by remember { mutableStateOf<String?>(null) }

    // One holder is shared by the drag modifier, which writes the offset, and the graphicsLayer
    // below, which reads it every frame.
    val dragOffset = remember { mutableFloatStateOf(0f) }

    // 系统返回键关闭工作室。
    BackHandler(onBack = onDismiss)

    // Keyed on post.id, so the assets load and all previews are rendered once per post, not on
    // every recomposition.
    LaunchedEffect(post.id) {
        // 图源只加载一次，所有预览共用；每个版式的渲染包一层 runCatching，一个失败不影响其它。
        val a = PostCardExporter.loadAssets(ctx, post)
        // Rendering runs on Dispatchers.Default, so drawing several bitmaps does not block the UI
        // thread.
        val rendered = withContext(Dispatchers.Default) {
            styles.mapNotNull { style ->
                runCatching {
                    // A style whose render throws is dropped from the result, so its page keeps
                    // showing the "正在排版" placeholder indefinitely while the other pages still
                    // work.
                    style to PostCardExporter.render(post, style, a, PREVIEW_SCALE)
                        .asImageBitmap()
                }.getOrNull()
            }
        }
        // Assets are published only after every preview has been attempted, so the save button
        // stays disabled until the whole preview pass has finished.
        assets = a
        previews = rendered.toMap()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(c.paper0)
            .dragDownToDismiss(dragOffset, onDismiss = onDismiss)
            .graphicsLayer {
                // The page follows the finger and fades according to how far it has been dragged
                // relative to its own height.
                translationY = dragOffset.floatValue
                alpha = dismissAlpha(dragOffset.floatValue, size.height)
            },
    ) {
        // 顶栏
        Row(
            Modifier
                .fillMaxWidth()
                .padding(start = 14.dp, end = 20.dp, top = 6.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CircleIconButton(DaymarkIcons.back, "返回", onDismiss)
            Spacer(Modifier.width(12.dp))
            Text(
                "保存卡片",
                color = c.ink0,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = DaymarkFonts.display,
            )
            Spacer(Modifier.weight(1f))
            // currentPage is zero-based, so one is added. For example, the second of three styles
            // reads "2 / 3".
            Text(
                "${pager.currentPage + 1} / ${styles.size}",
                color = c.ink3,
                fontSize = 12.sp,
                fontFamily = DaymarkFonts.mono,
            )
        }

        // 预览
        HorizontalPager(
            state = pager,
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            // 两侧留白露出邻页，提示可以左右滑动。
            contentPadding = PaddingValues(horizontal = 26.dp),
            beyondViewportPageCount = 1,
            pageSpacing = 14.dp,
        ) { page ->
            val style = styles[page]
            // This is null while the render is still running or after that style's render failed.
            val preview = previews[style]
            BoxWithConstraints(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                if (preview == null) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(22.dp),
                            color = c.ink2,
                            strokeWidth = 2.dp,
                        )
                        Spacer(Modifier.height(12.dp))
                        Text("正在排版", color = c.ink3, fontSize = 12.sp)
                    }
                } else {
                    // 按图片比例取宽度，让整张预览落在可用区域内。
                    val ratio = preview.width.toFloat() / preview.height
                    // The width is limited by whichever side runs out first. For example, with
                    // ratio 0.6 in a 300×400 dp area, 400×0.6=240 is less than 300, so the width
                    // is 240 and the height is 240/0.6=400. In a 300×600 dp area, 360 is more than
                    // 300, so the width is 300 and the height is 500.
                    val renderW = minOf(maxWidth, maxHeight * ratio)
                    Box(
                        Modifier
                            .width(renderW)
                            .aspectRatio(ratio)
                            .clip(RoundedCornerShape(3.dp))
                            .border(1.dp, c.line, RoundedCornerShape(3.dp)),
                    ) {
                        // FillBounds does not distort the image here, because the box already has
                        // the bitmap's own aspect ratio.
                        Image(
                            bitmap = preview,
                            contentDescription = style.label,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.FillBounds,
                        )
                    }
                }
            }
        }

        Column(
            Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(start = 26.dp, end = 26.dp, top = 10.dp, bottom = 18.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                styles[pager.currentPage].label,
                color = c.ink0,
                fontSize = 16.sp,
                fontFamily = DaymarkFonts.display,
            )
            Spacer(Modifier.height(12.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Each dot stands for one style. The current page's dot is stretched to 18 dp, and
                // tapping any dot animates the pager to that page.
                styles.indices.forEach { i ->
                    val selected = pager.currentPage == i
                    Box(
                        Modifier
                            .width(if (selected) 18.dp else 6.dp)
                            .height(6.dp)
                            .clip(CircleShape)
                            .background(if (selected) c.ink0 else c.lineStrong)
                            .clickable { scope.launch { pager.animateScrollToPage(i) } },
                    )
                }
            }
            Spacer(Modifier.height(16.dp))

            // The style is read from the current page at click time, not from the earlier render.
            // Setting saving immediately disables the button, so a second tap cannot start a
            // parallel save.
            InkButton(
                text = "保存到相册",
                loading = saving,
                enabled = assets != null && !saving,
                height = 50.dp,
                modifier = Modifier.fillMaxWidth(),
                onClick = {
                    val a = assets ?: return@InkButton
                    val style = styles[pager.currentPage]
                    saving = true
                    status = null
                    scope.launch {
                        // Save reuses the same loaded assets as the previews, so the gallery image
                        // is built from the same sources the user saw.
                        val ok = PostCardExporter.save(ctx, post, style, a)
                        saving = false
                        status = if (ok) "已保存到相册" else "没保存成功，再试一次"
                        if (ok) {
                            // The 800 ms pause leaves the success text visible before the screen
                            // closes. On failure the screen stays open and the button is enabled
                            // again so the user can retry.
                            delay(800)
                            onDismiss()
                        }
                    }
                },
            )

            // 固定高度占位：状态文字出现或消失时不让上面的按钮跳动。
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(20.dp),
                contentAlignment = Alignment.Center,
            ) {
                // When status is null the box stays empty but keeps its 20 dp height.
                status?.let { Text(it, color = c.ink2, fontSize = 11.5.sp) }
            }
        }
    }
}
