/*
 * Draws a fanned stack of photo cards and lets a horizontal drag page through them. ImageStack
 * keeps one fractional position, pos, which the drag handler moves and a settle animation then
 * finishes. Each card's slot is its index minus pos, and slotGeometry turns that slot and the
 * opening progress fan into offset, rotation, scale, alpha and dim. A card with a local path is
 * decoded by LocalStackPhoto, otherwise ChatImage loads its url, and whole-card changes of pos go
 * out through onIndexChange.
 */
package plan.jiyiho.cn.daymark.ui.components

import android.graphics.Bitmap
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.runtime.snapshotFlow
import java.io.File
import plan.jiyiho.cn.daymark.data.MediaFiles
import plan.jiyiho.cn.daymark.ui.flingPageTarget
import plan.jiyiho.cn.daymark.ui.theme.LocalDaymark
import plan.jiyiho.cn.daymark.ui.theme.easeSettle

/**
 * Draws one card per url, with paths matched to urls by index. pos, fan and settleJob are keyed on
 * count, so a list of a different size resets the stack to the first card and replays the opening.
 */
@Composable
fun ImageStack(
    urls: List<String>,
    modifier: Modifier = Modifier,
    paths: List<String> = emptyList(),
    onIndexChange: ((Int) -> Unit)? = null,
) {
    val colors = LocalDaymark.current
    val density = LocalDensity.current
    val shape = RoundedCornerShape(16.dp)
    val count = urls.size
    // Fractional card index, kept between 0 for the first card and count-1 for the last.
    var pos by remember(count) { mutableFloatStateOf(0f) }
    val fan = remember(count) { Animatable(0f) }
    // One card of travel per 34 dp of horizontal drag, the same as the front card's x offset at
    // slot 1; at density 2 that is 68 px.
    val stepPx = with(density) { 34.dp.toPx() }
    // Fling threshold passed to flingPageTarget, in px per second like the velocity
    // VelocityTracker reports.
    val minFlingPx = with(density) { 600.dp.toPx() }
    // 松手后归位动画的任务
    val settleJob = remember(count) { mutableStateOf<Job?>(null) }
    // 打开动画 360ms，归位动画 260ms
    LaunchedEffect(count) {
        // Starts from the collapsed pile, where slotGeometry puts every card at the centre
        // unrotated and unscaled, then spreads it out.
        fan.snapTo(0f)
        fan.animateTo(1f, tween(360, easing = easeSettle))
    }
    LaunchedEffect(count, onIndexChange) {
        if (onIndexChange != null) {
            // Only whole-card changes reach the callback: pos 1.4 and 1.6 round to 1 and 2, and
            // distinctUntilChanged drops repeats within one card. The collector restarts if the
            // callback instance changes.
            snapshotFlow { pos.roundToInt() }
                .distinctUntilChanged()
                .collect { onIndexChange(it) }
        }
    }
    // 拖拽时连续更新位置；松手后动画归位到目标页
    val scope = rememberCoroutineScope()
    Box(
        modifier = modifier
            .size(236.dp, 214.dp)
            .pointerInput(count, minFlingPx) {
                // 只认横向拖动：超过 touchSlop 才接管并消费事件。
                // 速度取 VelocityTracker 的横向速度。
                val touchSlop = viewConfiguration.touchSlop
                awaitEachGesture {
                    // requireUnconsumed = false lets the stack see a press even if another handler
                    // already consumed it.
                    val down = awaitFirstDown(requireUnconsumed = false)
                    var dragging = false
                    val startX = down.position.x
                    var lastX = startX
                    val tracker = VelocityTracker()
                    var velX = 0f
                    do {
                        // Follows only the first pointer; if it is missing from an event the loop
                        // ends and the release handling below still runs.
                        val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
                        tracker.addPosition(change.uptimeMillis, change.position)
                        velX = tracker.calculateVelocity().x
                        if (!dragging) {
                            // Moves within touch slop are left unconsumed, so other handlers can
                            // still take taps or vertical scrolls.
                            if (abs(change.position.x - startX) <= touchSlop) continue
                            dragging = true
                            // 取消正在进行的归位动画，手接管连续位置
                            settleJob.value?.cancel(); settleJob.value = null
                            // Measuring from here rather than from startX keeps the slop distance
                            // from making the stack jump.
                            lastX = change.position.x
                        }
                        val dx = change.position.x - lastX
                        lastX = change.position.x
                        change.consume()
                        // Dragging left moves forward: dx -68 px with stepPx 34 adds 2 to pos,
                        // clamped to the last index.
                        if (dx != 0f) pos = (pos - dx / stepPx).coerceIn(0f, (count - 1).toFloat())
                    } while (change.pressed)
                    // A press that never passed slop leaves pos and any running settle untouched.
                    if (dragging) {
                        // 松手后按位置和速度求目标页，再动画过去
                        val start = pos
                        // The start, the velocity and the bounds 0..count-1 go to flingPageTarget,
                        // and its result is the value pos animates to.
                        val target = flingPageTarget(
                            start,
                            velX,
                            stepPx,
                            0f,
                            (count - 1).toFloat(),
                            minFlingPx,
                        )
                        // Kept so the next drag can cancel it; otherwise the animation would keep
                        // overwriting pos under the finger.
                        settleJob.value = scope.launch {
                            animate(
                                initialValue = start,
                                targetValue = target,
                                animationSpec = tween(260, easing = easeSettle),
                            ) { v, _ -> pos = v }
                        }
                    }
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        urls.forEachIndexed { i, url ->
            val slot = i - pos
            // 每张卡按槽位和打开动画进度插值几何
            val g = slotGeometry(slot, fan.value, density)
            // zIndex is 10 minus the distance from slot 0: at pos 0.3 card 0 (slot -0.3) gets 9.7
            // and sits above card 1 (slot 0.7, 9.3).
            Box(
                modifier = Modifier
                    .size(132.dp, 176.dp)
                    .zIndex(10f - abs(slot))   // 离尖卡越近越靠上
                    .graphicsLayer {
                        // slotGeometry already returns px offsets and degrees.
                        translationX = g.x; translationY = g.y
                        rotationZ = g.deg; scaleX = g.scale; scaleY = g.scale; alpha = g.alpha
                    }
                    .clip(shape)
                    .background(colors.paper1)
                    .border(1.dp, colors.line, shape),
                contentAlignment = Alignment.TopStart,
            ) {
                // 优先用本机源图；没有再走远程图
                val localPath = paths.getOrNull(i)
                if (localPath != null) {
                    LocalStackPhoto(path = localPath, modifier = Modifier.fillMaxSize())
                } else {
                    ChatImage(url ?: "", "图片消息", Modifier.fillMaxSize())
                }
                // front holds only for slot in [0, 0.5), so at pos 2.6 card 3 shows the badge,
                // while at pos 2.3 no card does.
                if (g.front) {
                    // 仅尖卡：页数徽标
                    Text(
                        "$count 张",
                        modifier = Modifier
                            .align(Alignment.BottomEnd).padding(8.dp)
                            .clip(RoundedCornerShape(7.dp)).background(colors.paper1.copy(alpha = 0.86f))
                            .padding(horizontal = 6.dp, vertical = 2.dp),
                        color = colors.ink0, fontSize = 11.sp, fontWeight = FontWeight.Medium,
                    )
                } else {
                    // 非尖卡：按 dim 盖一层压暗
                    Box(Modifier.fillMaxSize().background(colors.paper0.copy(alpha = g.dim)))
                }
            }
        }
    }
}

/**
 * Decodes the file on Dispatchers.IO once per path through produceState. Until a bitmap arrives,
 * or if the decode yields null, only the paper2 background shows; a bitmap is cropped to fill the
 * card.
 */
@Composable
fun LocalStackPhoto(path: String, modifier: Modifier = Modifier) {
    val colors = LocalDaymark.current
    val bitmap by produceState<Bitmap?>(initialValue = null, path) {
        value = withContext(Dispatchers.IO) { MediaFiles.decode(File(path), 720) }
    }
    Box(modifier.background(colors.paper2), contentAlignment = Alignment.TopStart) {
        bitmap?.let {
            Image(
                bitmap = it.asImageBitmap(),
                contentDescription = "图片消息",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
    }
}

// ── 堆叠几何 ──────────────────────────────
// 槽位 0=尖卡，负槽位=已翻过的卡，槽位 >=1 是后面的卡堆。
// fan 为打开动画进度，0 时全部叠在中心。
private fun slotGeometry(slot: Float, fan: Float, density: Density): SlotGeom {
    // Poses are written in dp and degrees for fan 1, turned into px with density.density, then
    // blended toward the plain centred pose by fan; alpha is the one value fan leaves alone.
    val dp = density.density
    val x: Float; val y: Float; val deg: Float; val sc: Float; val al: Float; val dim: Float; val front: Boolean
    when {
        // Just below 0 a card leaves the front pose for the left pose (-34, 28, -15°, scale 0.9).
        // By slot -1 it has slid to x -80, y 36 and faded to alpha 0, and t stays 1 beyond that.
        slot < 0f -> { // 已翻过的卡向左滑出并淡出
            val t = minOf(-slot, 1f)
            x = -34f - 46f * t; y = 28f + 8f * t; sc = 0.9f; al = 1f - t
            deg = -15f; front = false; dim = 0.44f
        }
        slot < 1f -> { // 尖卡，随拖拽推向退场
            val k = slot
            x = 34f * k; y = 18f * k; deg = 15f * k; sc = 1f - 0.06f * k; al = 1f
            // The badge passes to the next card halfway through; from k 0.5 on, the leaving card
            // is dimmed by 0.34k.
            front = k < 0.5f; dim = 0.34f * k
        }
        slot < 2f -> { // 第 2 张：沿弧线从右侧移到左侧
            // arc is a parabola that is 0 at both ends and 1 at t 0.5, so slot 1.5 gives x 0, y
            // 39, rotation 0 and scale 0.86, dipping the card as it crosses.
            val t = slot - 1f; val arc = 4f * t * (1f - t)
            x = 34f - 68f * t; y = 18f + 10f * t + 16f * arc
            deg = 15f - 30f * t; sc = 0.94f - 0.04f * t - 0.06f * arc; al = 1f
            front = false; dim = 0.34f + 0.1f * t
        }
        // Runs from the left pose (-34, 28, -15°) at slot 2 to (-3, 3, 0°, scale 0.88) at slot 3,
        // the pose where the deeper branch starts.
        slot < 3f -> { // 第 3 张：从左侧移向后堆
            val t = slot - 2f
            x = -34f + 31f * t; y = 28f - 25f * t
            deg = -15f + 15f * t; sc = 0.9f - 0.02f * t; al = 1f
            front = false; dim = 0.44f + 0.06f * t
        }
        else -> { // 更深的卡：在后堆里逐渐下沉、缩小
            // Clamped so every card from slot 5 on shares one pose (x -9, y 9, scale 0.84). Only
            // zIndex orders them.
            val t = minOf(slot - 3f, 2f)
            x = -3f - 3f * t; y = 3f * t + 3f; deg = 0f; sc = 0.88f - 0.02f * t; al = 1f
            front = false; dim = 0.5f
        }
    }
    // For slot 1 at fan 0.5 and density 2: x = 34·2·0.5 = 34 px, rotation 7.5°, scale 1 + (0.94 −
    // 1)·0.5 = 0.97, dim 0.17.
    return SlotGeom(x * dp * fan, y * dp * fan, deg * fan, 1f + (sc - 1f) * fan, al, dim * fan, front)
}
