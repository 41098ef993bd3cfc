/*
 * Shows a full-screen celebration dialog: a dim scrim, falling confetti, a slowly turning ring of
 * gold beams, a repeating burst of dots, and a card with a badge, the reward name and a take
 * button. One frame-clock loop writes the elapsed seconds into a single float state. The three
 * canvases read that state only inside their draw lambdas, so the particles move every frame
 * without recomposing the card. Entry animations start when a `shown` flag flips after the first
 * composition. Back press, scrim tap, the button and a timer all close the dialog through one
 * guard.
 */
package plan.jiyiho.cn.daymark.ui.activity

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.delay
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.roundToInt
import kotlin.math.sin
import plan.jiyiho.cn.daymark.ui.components.pressable
import plan.jiyiho.cn.daymark.ui.icons.DaymarkIcons
import plan.jiyiho.cn.daymark.ui.rememberTick
import plan.jiyiho.cn.daymark.ui.theme.DaymarkFonts
import plan.jiyiho.cn.daymark.ui.theme.LocalDaymark
import plan.jiyiho.cn.daymark.ui.theme.easeOut

// 庆祝弹窗：背景彩色纸屑雨 + 中央金色光束缓转 + 中心迸散的彩点，
// 前景是淡金渐变卡片（圆形徽章 + 奖励名 + 「收下」）。点外部或「收下」即关闭，5.2 秒后也自动关闭。

// 纸屑数量 / 调色板颜色数 / 中心彩点数
private const val CELEBRATE_FLAKE_COUNT = 34
/**
 * Must equal the length of `palette` (six entries), because every `colorIndex` is taken modulo
 * this value and then used to index that list.
 */
private const val CELEBRATE_PALETTE_SIZE = 6
/**
 * Also divides the full circle, so the burst's angular spacing changes with this count.
 */
private const val CELEBRATE_GRAIN_COUNT = 8

/**
 * 庆祝弹窗。[rewardName] 卡片上显示的奖励名，最多两行；[isMarked] 为 true 时徽章用 markSeal 图标，
 * 否则用 crown。[onDismiss] 只会被调用一次。
 */
@Composable
fun CelebrateDialog(rewardName: String, isMarked: Boolean, onDismiss: () -> Unit) {
    // `palette` below is remembered with this object as its key, so it is rebuilt only when the
    // theme colours change.
    val colors = LocalDaymark.current
    // Lets the long-running timer effect call the latest `onDismiss` without restarting, which
    // would reset the 5.2 s countdown.
    val currentDismiss by rememberUpdatedState(onDismiss)
    // 保证 onDismiss 只触发一次
    var dismissing by remember { mutableStateOf(false) }
    // The flag is set before the callback runs, so a call made from inside the callback returns
    // early. It is never reset, so taps that land while the dialog is leaving are ignored.
    val dismissSafely = { if (!dismissing) { dismissing = true; currentDismiss() } }
    // 入场：蒙版渐显 + 卡片缩放 + 抬升（弹簧）。
    var shown by remember { mutableStateOf(false) }
    // Flipping the flag after the first frame makes the first composition render the start values
    // (scrim 0, scale 0.72, lift 16dp), so the animations have something to run from.
    LaunchedEffect(Unit) { shown = true }
    // This alpha fades in the scrim, the confetti and the dots; the beams use half of it.
    val scrim by animateFloatAsState(if (shown) 1f else 0f, tween(220, easing = easeOut), label = "celebrateScrim")
    val cardScale by animateFloatAsState(
        if (shown) 1f else 0.72f,
        spring(dampingRatio = 0.82f, stiffness = 420f),
        label = "celebrateScale",
    )
    // A positive translationY moves the card down, so it starts 16dp low and springs up to rest at
    // 0.
    val liftPx = with(LocalDensity.current) { 16.dp.toPx() }
    val liftAnim by animateFloatAsState(
        if (shown) 0f else liftPx,
        spring(dampingRatio = 0.82f, stiffness = 420f),
        label = "celebrateLift",
    )

    // 5.2 秒后自动关闭
    LaunchedEffect(Unit) {
        // The effect is keyed on Unit, so it runs once. If the dialog leaves composition first,
        // the coroutine is cancelled and no dismiss happens from here.
        delay(5200)
        dismissSafely()
    }

    // 粒子时间轴：从第一帧起经过的秒数，所有画布共用。
    val seconds = remember { mutableFloatStateOf(0f) }
    // The first frame time becomes zero. For example, a frame 500,000,000 ns later stores 0.5. The
    // loop only ends when the effect is cancelled as the dialog leaves composition.
    LaunchedEffect(Unit) {
        val start = withFrameNanos { it }
        while (true) {
            val now = withFrameNanos { it }
            seconds.floatValue = (now - start) / 1_000_000_000f
        }
    }
    // The order sets what each index means: index 0 is accent and index 5 is genderMale.
    val palette = remember(colors) {
        listOf(
            colors.accent, colors.goldFill, colors.goldLine,
            colors.gold, colors.ok, colors.genderMale,
        )
    }
    // No key is given, so the same flake and grain objects live for the whole dialog.
    val flakes = remember { List(CELEBRATE_FLAKE_COUNT) { ConfettiFlake(it) } }
    val grains = remember { List(CELEBRATE_GRAIN_COUNT) { CelebrateGrain(it) } }

    // Back press and platform outside-dismiss go through the same guard as the scrim tap.
    Dialog(
        onDismissRequest = { dismissSafely() },
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        // Because the platform default width is off, this box fills the whole window, and the
        // scrim and confetti cover the screen.
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // 蒙版：点外部关闭。
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer { alpha = scrim }
                    .background(colors.scrim.copy(alpha = 0.46f))
                    .pointerInput(Unit) { detectTapGestures(onTap = { dismissSafely() }) },
            )
            // 纸屑雨：下落、左右摆动并旋转，首尾淡入淡出。
            Canvas(modifier = Modifier.fillMaxSize().graphicsLayer { alpha = scrim }) {
                val t = seconds.floatValue
                // `seg` is the flake's position in its own fall cycle, from 0 to 1. With period 4,
                // phase 0.5 and t = 3: 0.75 + 0.5 = 1.25, and 1.25 % 1 = 0.25, so the flake is a
                // quarter of the way down.
                flakes.forEach { flake ->
                    val seg = (t / flake.period + flake.phase) % 1f
                    val w = flake.widthDp.dp.toPx(); val h = flake.heightDp.dp.toPx()
                    // The flake sways around its fixed column at `xFrac` of the width. `sway` sets
                    // how many sine swings happen per fall, and `driftDp` sets their size.
                    val x = flake.xFrac * size.width +
                        sin(seg * 2f * Math.PI.toFloat() * flake.sway) * flake.driftDp.dp.toPx()
                    // `y` runs from -h at seg 0 to height + h at seg 1, so each flake enters and
                    // leaves fully off screen before it wraps to the top.
                    val y = -h + (size.height + h * 2f) * seg
                    // The flake fades in over the first 5% and out over the last 6%. For example,
                    // seg 0.97 gives 0.03 / 0.06 = 0.5.
                    val fade = when { seg < 0.05f -> seg / 0.05f; seg > 0.94f -> (1f - seg) / 0.06f; else -> 1f }
                    // The flake turns `spin` degrees per fall about its own centre, so the angle
                    // also wraps smoothly with `seg`.
                    rotate(seg * flake.spin, pivot = Offset(x, y)) {
                        drawRect(
                            color = palette[flake.colorIndex],
                            topLeft = Offset(x - w / 2f, y - h / 2f),
                            size = Size(w, h),
                            alpha = fade.coerceIn(0f, 1f),
                        )
                    }
                }
            }
            // The beam colour is 40% of the way from goldLine toward goldFill.
            val beamColor = lerp(colors.goldLine, colors.goldFill, 0.4f)
            val titleGoldColor = if (colors.isDark) colors.goldFill else colors.gold
            val iconInkColor = if (colors.isDark) colors.paper0 else colors.gold
            // 光束、彩点与卡片居中叠放。
            Box(
                modifier = Modifier,
                contentAlignment = Alignment.Center,
            ) {
                // 光束：每 14 秒转一圈
                Canvas(modifier = Modifier.fillMaxSize().graphicsLayer { alpha = scrim * 0.5f }) {
                    val t = seconds.floatValue
                    val center = Offset(size.width / 2f, size.height / 2f)
                    // 光束从中心外 88dp 开始，延伸到画布对角线的一半。
                    val innerR = 88.dp.toPx()
                    // Half the diagonal reaches the corners from the centre, so the beams cover
                    // the whole screen at any rotation.
                    val outerR = hypot(size.width.toDouble(), size.height.toDouble()).toFloat() / 2f
                    // 光束条数按外圈周长每约 52dp 一条计算，限制在 12–28 条。
                    val beamCount = ((2f * Math.PI.toFloat() * outerR) / 52.dp.toPx()).roundToInt().coerceIn(12, 28)
                    // At t = 3.5 s the ring has turned 90°. For the count: with outerR 500px and
                    // 52dp = 156px, 2π·500 / 156 ≈ 20.1, which rounds to 20 beams.
                    rotate((t / 14f) * 360f, pivot = center) {
                        repeat(beamCount) { b ->
                            val a = (b.toFloat() / beamCount) * 2f * Math.PI.toFloat()
                            drawLine(
                                color = beamColor,
                                start = Offset(center.x + cos(a) * innerR, center.y + sin(a) * innerR),
                                end   = Offset(center.x + cos(a) * outerR, center.y + sin(a) * outerR),
                                strokeWidth = 4.dp.toPx(),
                                cap = StrokeCap.Round,
                            )
                        }
                    }
                }
                // 彩点：每 1.6 秒从中心向外迸散一次，渐小渐隐。
                Canvas(
                    modifier = Modifier
                        .size(340.dp)
                        .graphicsLayer { alpha = scrim },
                ) {
                    val t = seconds.floatValue
                    val loop = 1.6f
                    val lt = (t / loop) % 1f
                    // This is a quadratic ease-out of the loop phase. For example, t = 0.8 gives
                    // lt 0.5 and eased 0.75, so the dots have already covered three quarters of
                    // their travel.
                    val eased = 1f - (1f - lt) * (1f - lt)
                    grains.forEach { g ->
                        val start = g.fromDp.dp.toPx(); val end = g.toDp.dp.toPx()
                        // Each dot moves from 70dp to its own end radius. Its size drops to half
                        // and its alpha drops to zero as lt nears 1, then it snaps back at the
                        // next loop.
                        val radius = start + (end - start) * eased
                        drawCircle(
                            color = palette[g.colorIndex],
                            radius = g.sizeDp.dp.toPx() * (1f - lt * 0.5f),
                            center = Offset(
                                size.width / 2f + cos(g.angle) * radius,
                                size.height / 2f + sin(g.angle) * radius,
                            ),
                            alpha = (1f - lt).coerceIn(0f, 1f),
                        )
                    }
                }

                // ── 前景卡片：淡金渐变 + 金描边；点卡片自身不关。
                Column(
                    modifier = Modifier
                        .widthIn(max = 320.dp)
                        .graphicsLayer {
                            // The scale and lift are applied in the graphics layer, so the card's
                            // layout size stays fixed while the springs play.
                            scaleX = cardScale; scaleY = cardScale
                            translationY = liftAnim
                        }
                        .pointerInput(Unit) { detectTapGestures(onTap = {}) } // 吞掉卡片内的点击
                        .clip(RoundedCornerShape(22.dp))
                        .background(
                            Brush.linearGradient(
                                listOf(
                                    lerp(colors.goldSoft, colors.goldFill, 0.34f),
                                    lerp(colors.goldSoft, colors.paper1, 0.28f),
                                ),
                            ),
                        )
                        .border(1.dp, colors.goldLine, RoundedCornerShape(22.dp))
                        .padding(start = 38.dp, end = 38.dp, top = 30.dp, bottom = 26.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Top,
                ) {
                    // 圆形徽章
                    Box(
                        modifier = Modifier
                            .size(56.dp)
                            .clip(CircleShape)
                            .background(lerp(colors.goldSoft, colors.goldFill, 0.62f))
                            .border(1.dp, colors.goldLine, CircleShape),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            if (isMarked) DaymarkIcons.markSeal else DaymarkIcons.crown,
                            contentDescription = null,
                            modifier = Modifier.size(26.dp),
                            // 暗色主题用 paper0，亮色主题用 gold。
                            tint = iconInkColor,
                        )
                    }
                    Spacer(Modifier.height(16.dp))
                    // 奖励名，最多两行。
                    Text(
                        rewardName,
                        modifier = Modifier.widthIn(max = 210.dp),
                        color = titleGoldColor,
                        fontSize = 23.sp,
                        fontWeight = FontWeight.Medium,
                        fontFamily = DaymarkFonts.display,
                        letterSpacing = 0.5.sp,
                        textAlign = TextAlign.Center,
                        maxLines = 2,
                        lineHeight = 30.sp,
                    )
                    Spacer(Modifier.height(26.dp))
                    // 「收下」按钮
                    TakeButton(onTake = { dismissSafely() })
                }
            }
        }
    }
}

/**
 * A styled text acts as the button. Its press lambda calls `tick` first and then `onTake`.
 * Repeated presses are absorbed by the caller's dismiss guard.
 */
@Composable
private fun TakeButton(onTake: () -> Unit) {
    val colors = LocalDaymark.current
    val tick = rememberTick()
    // The source is remembered so that `pressable` keeps the same interaction source across
    // recompositions.
    val interactionSource = remember { MutableInteractionSource() }
    Text(
        "收下",
        modifier = Modifier
            .clip(RoundedCornerShape(10.dp))
            .background(colors.accent)
            .pressable(interactionSource, 0.95f) { tick(); onTake() }
            .padding(horizontal = 30.dp, vertical = 11.dp),
        color = colors.accentInk,
        fontSize = 13.5.sp,
        fontWeight = FontWeight.Medium,
        letterSpacing = 1.sp,
    )
}

/** One confetti flake; its look and fall come from its index, so they stay put across frames. */
private class ConfettiFlake(index: Int) {
    /**
     * A fixed seed per index makes the values the same each time the dialog opens. The order of
     * the draws below matters, because reordering them changes every flake.
     */
    private val rnd = java.util.Random(index * 7919L + 17)
    val xFrac = rnd.nextFloat()
    /**
     * Each fall lasts between 3.2 and 5.8 seconds.
     */
    val period = 3.2f + rnd.nextFloat() * 2.6f
    val phase = rnd.nextFloat()
    /**
     * This gives 0.6 to 2.0 sine swings per fall.
     */
    val sway = 0.6f + rnd.nextFloat() * 1.4f
    /**
     * The swing amplitude ranges from 8 to 26dp.
     */
    val driftDp = 8f + rnd.nextFloat() * 18f
    /**
     * Flakes are 5 to 9dp wide and 8 to 14dp tall.
     */
    val widthDp = 5f + rnd.nextFloat() * 4f
    val heightDp = 8f + rnd.nextFloat() * 6f
    /**
     * The sign sets the turn direction, with a magnitude of 180 to 720 degrees per fall.
     */
    val spin = (if (rnd.nextBoolean()) 1f else -1f) * (180f + rnd.nextFloat() * 540f)
    /**
     * The 34 flakes cycle through six colours, so colours 0 to 3 get six flakes each and colours 4
     * and 5 get five.
     */
    val colorIndex = index % CELEBRATE_PALETTE_SIZE
}

/** One dot of the burst from the centre, spread evenly round the circle. */
private class CelebrateGrain(index: Int) {
    /**
     * With eight grains, each one sits π/4 radians (45°) from the next.
     */
    val angle = index * 2f * Math.PI.toFloat() / CELEBRATE_GRAIN_COUNT
    val fromDp = 70f
    /**
     * The end radii cycle through 150, 162 and 174dp, which staggers the burst's outer edge.
     */
    val toDp = 150f + (index % 3) * 12f
    /**
     * Dot radii alternate between 3 and 4.5dp.
     */
    val sizeDp = 3f + (index % 2) * 1.5f
    /**
     * Grains 0 to 7 use colours 0 to 5 and then 0 and 1 again.
     */
    val colorIndex = index % CELEBRATE_PALETTE_SIZE
}
