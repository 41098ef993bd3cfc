/*
 * Renders a screen that previews an event card on the rear display and lets the user start or stop
 * casting it there. Rear display metrics are read once off the main thread and drive the preview's
 * aspect ratio, corner radius and camera-area split, falling back to proportional estimates until
 * they arrive or when absent. The cast button calls cast(), which runs RearCast.cast in a
 * coroutine and maps its CastResult to a toast, the castActive flag or the Shizuku guide overlay.
 * Once the guide is shown, a ShizukuShell listener bumps a counter, and when permission is granted
 * the guide closes and cast() is retried. A second row either launches the ZERIN_PKG app or opens
 * a QQ guild invite.
 */
package plan.jiyiho.cn.daymark.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import plan.jiyiho.cn.daymark.data.MediaFiles
import plan.jiyiho.cn.daymark.domain.DaymarkEvent
import plan.jiyiho.cn.daymark.domain.MediaItem
import plan.jiyiho.cn.daymark.rear.CastResult
import plan.jiyiho.cn.daymark.rear.RearCast
import plan.jiyiho.cn.daymark.rear.RearCastActivity
import plan.jiyiho.cn.daymark.rear.RearDisplay
import plan.jiyiho.cn.daymark.rear.RearFullCard
import plan.jiyiho.cn.daymark.rear.RearGuard
import plan.jiyiho.cn.daymark.rear.ShizukuShell
import plan.jiyiho.cn.daymark.ui.rememberNow
import plan.jiyiho.cn.daymark.ui.components.CircleIconButton
import plan.jiyiho.cn.daymark.ui.components.Eyebrow
import plan.jiyiho.cn.daymark.ui.components.GhostButton
import plan.jiyiho.cn.daymark.ui.components.InkButton
import plan.jiyiho.cn.daymark.ui.components.canvasChromeTone
import plan.jiyiho.cn.daymark.ui.components.cardPhotoTone
import plan.jiyiho.cn.daymark.ui.components.eventCanvasColor
import plan.jiyiho.cn.daymark.ui.components.eventTone
import plan.jiyiho.cn.daymark.ui.components.rememberPhoto
import plan.jiyiho.cn.daymark.ui.icons.DaymarkIcons
import plan.jiyiho.cn.daymark.ui.theme.DaymarkFonts
import plan.jiyiho.cn.daymark.ui.theme.LocalDaymark
import plan.jiyiho.cn.daymark.ui.theme.SystemBarIcons
import kotlin.math.roundToInt

/**
 * Package name used both to detect whether the app is installed and to build its launch intent in
 * zerinAction.
 */
private const val ZERIN_PKG = "sideon.jiyiho.cn.zerin"

/**
 * 二级页「投放背屏」：背屏迷你预览＋底部「投放」操作区。
 *
 * 「知幕」行：左边「知幕」字标，右边一个按钮——
 *  - 已安装知幕：显示「去使用」，点击直接拉起知幕（launch intent）；
 *  - 未安装：显示「立即下载」，点击打开 QQ 频道（mqqguild scheme 直开，失败回退 pd.qq.com 邀请页）。
 */
@Composable
fun RearCastScreen(
    event: DaymarkEvent?,
    item: MediaItem?,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = LocalDaymark.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val now = rememberNow()
    // isCasting：正在执行投放动作。
    // castActive：背屏上有本 App 的常驻投放（初值取自 RearCast.onAir）。
    val isCasting = remember { mutableStateOf(false) }
    // Seeded from the global RearCast.onAir only on first composition, so a cast ended elsewhere
    // is not reflected until the screen is recreated.
    val castActive = remember { mutableStateOf(RearCast.onAir) }
    val showShizukuGuide = remember { mutableStateOf(false) }
    val shizukuGranted = remember { mutableStateOf(false) }
    // Only its changes matter: each increment restarts the LaunchedEffect keyed on it, which then
    // re-checks the grant.
    val shizukuBinderTick = remember { mutableStateOf(0) }
    // Stays null until the load below finishes, so the first frames draw the preview with the
    // 904×572 fallback and then recompose with real values.
    var rearInfo by remember { mutableStateOf<RearDisplay.RearInfo?>(null) }
    // 没有事件就直接返回
    LaunchedEffect(event?.id) {
        if (event == null) onBack()
    }
    // 背屏信息在 IO 线程读一次存起来，不轮询。
    LaunchedEffect(Unit) {
        rearInfo = loadRearInfo(context)
    }
    // This return comes after the effects are registered, so the effect above still fires onBack
    // when there is no event.
    if (event == null) return
    val tone = eventTone(event, colors)
    // 系统栏图标跟随事件画布的明暗。
    val canvasColor = eventCanvasColor(event, colors)
    val chromeTone =
        remember(canvasColor, tone) { canvasChromeTone(null, canvasColor, tone) }
    // 描边色：画布墨色降透明度。
    val border = chromeTone.ink.copy(alpha = 0.34f)
    // Passes whether the ink drawn on the canvas is light, judged by luminance above 0.5.
    SystemBarIcons(chromeTone.ink.luminance() > 0.5f)
    val fontFamily = DaymarkFonts.of(event.templateConfig.font)
    // The absolute path is remembered per item id, so the file lookup is not repeated on every
    // recomposition.
    val photoBitmap = rememberPhoto(remember(item?.id) { item?.let { MediaFiles.absolute(context, it.relativePath) } }, 1600)
    // 有照片时从照片取色，否则沿用事件色调。
    val photoTone =
        remember(photoBitmap, event.cardPhotoBlur, tone) {
            if (photoBitmap != null) cardPhotoTone(photoBitmap, tone, event.cardPhotoBlur) else tone
        }

    // 迷你预览画布：系统真值可得就用真值（长边 × 短边），否则退回默认 904×572。
    // 挖孔尺寸未知时按短边比例估算。
    val rearW = rearInfo?.let { maxOf(it.widthPx, it.heightPx) } ?: 904
    val rearH = rearInfo?.let { minOf(it.widthPx, it.heightPx) } ?: 572
    // A cutout of zero on every side counts as no cutout and falls through to the estimate. With
    // the 572 fallback: 572 × 0.5175 = 296.01, which rounds to 296.
    val cutoutLen = rearInfo?.let {
        maxOf(it.cutoutLeft, it.cutoutTop, it.cutoutRight, it.cutoutBottom).takeIf { m -> m > 0 }
    } ?: (rearH * 0.5175f).roundToInt()
    // 背屏圆角换算成预览外壳的百分比圆角；没有系统真值就按短边比例估算。
    val rearCornerPx = rearInfo?.cornerRadiusPx?.takeIf { it > 0 } ?: (rearH * 0.1696f).roundToInt()
    // For the fallback: 296 / 904 ≈ 0.327. The 0.1 floor keeps both Row weights below positive,
    // since 1 − seamT is at least 0.4.
    val seamT = (cutoutLen / rearW.toFloat()).coerceIn(0.1f, 0.6f)
    // RoundedCornerShape(Int) takes a percent of the shorter side, so pixels are scaled against
    // rearH: 97 × 100 / 572 ≈ 16.96, which rounds to 17%. Fifty is the highest percent the shape
    // accepts.
    val previewRadius = (rearCornerPx * 100f / rearH).roundToInt().coerceIn(0, 50)

    // 知幕是否已安装：launch intent 不为 null 才算装了（只在首次组合时查一次）。
    val zerinInstalled =
        remember {
            // Because the result is remembered, installing or removing the app while the screen is
            // open does not change the button label. zerinAction therefore queries again.
            context.packageManager.getLaunchIntentForPackage(ZERIN_PKG) != null
        }

    // shizukuBinderTick 是触发器：引导显示期间监听 Shizuku，状态变化时自增。
    LaunchedEffect(showShizukuGuide.value) {
        if (showShizukuGuide.value) {
            // The effect restarts only when the flag changes, so each false-to-true transition
            // registers one listener.
            ShizukuShell.listen { shizukuBinderTick.value++ }
        }
    }
    // 引导显示中拿到 Shizuku 授权后：关引导、自动触发一次投放。
    LaunchedEffect(shizukuBinderTick.value) {
        // This also runs once at first composition with tick 0, but the guide is hidden then, so
        // nothing happens.
        if (showShizukuGuide.value && ShizukuShell.granted()) {
            showShizukuGuide.value = false
            cast(event, scope, isCasting, context, castActive, shizukuGranted, showShizukuGuide)
        }
    }

    // An in-flight cast wins over an active cast, so the label reads as progress until the result
    // arrives.
    val statusHint =
        when {
            isCasting.value -> "投放中…"
            castActive.value -> "取消投放"
            else -> "投放"
        }

    Box(modifier = modifier.fillMaxSize().background(canvasColor)) {
        Column(modifier = Modifier.fillMaxSize()) {
            // 右侧等宽透明占位，让标题居中。
            Row(
                modifier = Modifier.fillMaxWidth().padding(start = 20.dp, top = 6.dp, end = 20.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CircleIconButton(
                    icon = DaymarkIcons.back,
                    label = "返回",
                    onClick = onBack,
                    iconTint = chromeTone.ink.copy(alpha = 0.9f),
                    hairline = border,
                    fill = chromeTone.background,
                )
                Eyebrow("投放背屏", color = chromeTone.ink.copy(alpha = 0.66f))
                Spacer(modifier = Modifier.width(36.dp))
            }

            // 背屏迷你预览：外壳比例与圆角按背屏尺寸画。
            Box(
                modifier = Modifier.weight(1f).fillMaxWidth().padding(horizontal = 24.dp),
                contentAlignment = Alignment.Center,
            ) {
                Box(
                    modifier =
                        Modifier.fillMaxWidth()
                            .widthIn(max = 420.dp)
                            .aspectRatio(rearW / rearH.toFloat())
                            .clip(RoundedCornerShape(previewRadius))
                            .background(Color(0xFF0B0D10))
                            .border(1.dp, Color(0x1FFFFFFF), RoundedCornerShape(previewRadius)),
                ) {
                    // Takes the same seamT as the overlay below, so card content and the camera
                    // sketch share one split.
                    RearFullCard(
                        event,
                        now,
                        photoBitmap,
                        photoTone,
                        fontFamily,
                        seamT,
                        Modifier.matchParentSize(),
                    )
                    // 左侧 seamT 比例的区域画两个圆形镜头示意，其余留空。
                    Row(
                        modifier = Modifier.matchParentSize(),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The weights seamT and 1 − seamT sum to 1, so the canvas gets exactly the
                        // seamT share of the preview width.
                        Canvas(modifier = Modifier.fillMaxHeight().weight(seamT)) { drawRearDots() }
                        Spacer(modifier = Modifier.fillMaxHeight().weight(1f - seamT))
                    }
                }
            }

            // 底部操作区：知幕行＋投放按钮。
            Column(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .navigationBarsPadding()
                        .padding(start = 20.dp, end = 20.dp, top = 8.dp, bottom = 14.dp),
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Eyebrow("知幕", color = chromeTone.ink.copy(alpha = 0.5f))
                    GhostButton(
                        text = if (zerinInstalled) "去使用" else "立即下载",
                        onClick = { zerinAction(zerinInstalled, context) },
                        height = 34.dp,
                        color = chromeTone.ink,
                        hairline = border,
                    )
                }
                // 已有投放时点按结束投放，否则发起投放。
                InkButton(
                    text = statusHint,
                    onClick = {
                        if (castActive.value && !isCasting.value) {
                            stopCast(context, isCasting, castActive)
                        } else {
                            cast(event, scope, isCasting, context, castActive, shizukuGranted, showShizukuGuide)
                        }
                    },
                    modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                    height = 46.dp,
                    loading = isCasting.value,
                )
            }
        }
        // Shizuku 引导遮罩：点空白处关闭；已运行待授权给「授权」，未运行给「重试」。
        if (showShizukuGuide.value) {
            // The semi-transparent scrim covers the whole screen. Its click handler closes the
            // guide without casting.
            Box(
                modifier =
                    Modifier.fillMaxSize()
                        .background(Color(0x73000000))
                        .clickable(onClickLabel = "关闭") { showShizukuGuide.value = false },
            ) {
                Column(
                    modifier =
                        Modifier.align(Alignment.Center)
                            .fillMaxWidth()
                            .padding(horizontal = 34.dp)
                            .clip(RoundedCornerShape(20.dp))
                            .background(chromeTone.background)
                            .padding(start = 22.dp, top = 22.dp, end = 22.dp, bottom = 18.dp),
                ) {
                    // shizukuGranted actually holds ShizukuShell.binderAlive() from the last
                    // NeedChannel result. True means the service runs but lacks permission, false
                    // means it is not running.
                    Text(
                        text = if (shizukuGranted.value) "投背屏需要授权 Shizuku" else "Shizuku 未运行",
                        color = chromeTone.ink,
                        fontSize = 15.sp,
                        lineHeight = 22.sp,
                    )
                    if (!shizukuGranted.value) {
                        Text(
                            text = "先把 Shizuku 启动起来（无线调试或电脑 adb 都行），回来点投放。",
                            color = chromeTone.muted,
                            fontSize = 13.sp,
                            lineHeight = 20.sp,
                            modifier = Modifier.padding(top = 8.dp),
                        )
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(top = 20.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        GhostButton(
                            text = "返回",
                            onClick = { showShizukuGuide.value = false },
                            modifier = Modifier.weight(1f),
                            color = chromeTone.ink,
                            hairline = border,
                        )
                        InkButton(
                            text = if (shizukuGranted.value) "授权" else "重试",
                            onClick = {
                                if (shizukuGranted.value) {
                                    ShizukuShell.request() // 请求授权，授权结果由监听触发投放
                                } else {
                                    // Hiding first lets another NeedChannel result flip the flag
                                    // from false back to true, which restarts the listening
                                    // effect.
                                    showShizukuGuide.value = false
                                    cast(event, scope, isCasting, context, castActive, shizukuGranted, showShizukuGuide)
                                }
                            },
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws two identical layered circles of radius rc, stacked vertically. Gap = (height − 4·rc) / 3
 * and centres at gap + rc and height − gap − rc, so the space above, between and below the circles
 * is equal. When the height is under 4·rc, the gap turns negative and the circles overlap.
 */
@Suppress("NOTHING_TO_INLINE") private inline fun DrawScope.drawRearDots() {
    val rc = size.width * 0.4088f
    val cx = size.width * 0.5135f
    val gap = (size.height - rc * 4f) / 3f
    listOf(gap + rc, size.height - gap - rc).forEach { y ->
        val c = Offset(cx, y)
        drawCircle(Color(0xFF08090C), rc, c)
        drawCircle(Color(0x3DFFFFFF), rc, c, style = Stroke(rc * 0.03f))
        drawCircle(Color(0x1FFFFFFF), rc * 0.84f, c, style = Stroke(rc * 0.012f))
        drawCircle(Color(0xFF0B0F15), rc * 0.6f, c)
        drawCircle(Color(0x1FA9C4E8), rc * 0.3f, c)
    }
}

/**
 * Sets isCasting synchronously before launching, so a second call during a cast returns at the
 * guard. On success it marks castActive; on NeedChannel it opens the guide; the other outcomes
 * only show a toast.
 */
private fun cast(
    event: DaymarkEvent?,
    scope: CoroutineScope,
    isCasting: MutableState<Boolean>,
    context: Context,
    castActive: MutableState<Boolean>,
    shizukuGranted: MutableState<Boolean>,
    showShizukuGuide: MutableState<Boolean>,
) {
    if (event == null || isCasting.value) return
    isCasting.value = true
    scope.launch {
        // Any exception from RearCast.cast is reported as CastResult.Failed, so the when below
        // only ever sees the four known results.
        val result = runCatching { RearCast.cast(context, event.id) }.getOrElse { CastResult.Failed }
        // Cleared before branching, so the button leaves its loading state whatever the result.
        isCasting.value = false
        when (result) {
            CastResult.Success -> {
                castActive.value = true
                Toast.makeText(context, "已投放到背屏", Toast.LENGTH_SHORT).show()
            }
            CastResult.NoRear ->
                Toast.makeText(context, "没找到背屏", Toast.LENGTH_SHORT).show()
            CastResult.NeedChannel -> {
                // The binder state picks which guide text and button are shown: "授权" when alive,
                // "重试" otherwise.
                shizukuGranted.value = ShizukuShell.binderAlive()
                showShizukuGuide.value = true
            }
            CastResult.Failed ->
                Toast.makeText(context, "投放失败", Toast.LENGTH_SHORT).show()
        }
    }
}

/** 结束投放：置 abort、拉起 RearCastActivity、停 RearGuard、清常驻标记。 */
private fun stopCast(
    context: Context,
    isCasting: MutableState<Boolean>,
    castActive: MutableState<Boolean>,
) {
    // The same guard as in the button handler, so a direct call during a cast does nothing.
    if (isCasting.value) return
    RearCast.abort = true
    runCatching {
        // A failed activity start is swallowed, and the steps below still run, so local state is
        // always cleared.
        context.startActivity(Intent(context, RearCastActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
    RearGuard.stop(context)
    // Clears the global flag that seeds castActive the next time this screen is composed.
    RearCast.onAir = false
    castActive.value = false
    Toast.makeText(context, "已结束投放", Toast.LENGTH_SHORT).show()
}

/** 知幕行按钮：已装 → 直接拉起知幕；未装 → 打开 QQ 频道。 */
private fun zerinAction(installed: Boolean, context: Context) {
    if (installed) {
        // Queried again because the installed flag was captured at first composition. If the app
        // has since gone, the user gets a toast instead of a crash.
        val launch = context.packageManager.getLaunchIntentForPackage(ZERIN_PKG)
        // A launch that throws is swallowed without a toast.
        if (launch != null) runCatching { context.startActivity(launch) } else Toast.makeText(context, "知幕打不开", Toast.LENGTH_SHORT).show()
    } else {
        openZhimuChannel(context)
    }
}

private const val ZHIMU_INVITE_CODE = "YOUR_INVITE_CODE"
private const val ZHIMU_LONG_URL =
    "https://pd.qq.com/qqweb/qunpro/share?_wv=3&_wwv=128&appChannel=share&businessType=9&inviteCode=$ZHIMU_INVITE_CODE"

/** 先用 mqqguild scheme 直开 QQ 频道，失败再打开网页邀请链接；任一成功返回 true。 */
private fun openZhimuChannel(ctx: Context): Boolean {
    // startActivity throws when no app handles the custom scheme. runCatching turns that into
    // false, so control falls through to the https link. The Boolean result is ignored by
    // zerinAction.
    if (runCatching {
            ctx.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("mqqguild://guild/share?_wv=3&_wwv=128&appChannel=share&businessType=9&inviteCode=$ZHIMU_INVITE_CODE"),
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            )
            true
        }.getOrDefault(false)) return true
    // Opens the same invite as a web link through any ACTION_VIEW handler. It returns false only
    // if that start throws too.
    return runCatching {
        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(ZHIMU_LONG_URL)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        true
    }.getOrDefault(false)
}
