/*
 * Shows a modal dialog where the user pinch-zooms and drags an image inside a circular square
 * viewport, then renders the visible square into a 512×512 JPEG in the cache directory and returns
 * it as a MediaFiles.IncomingImage. The source file is decoded off the main thread, its
 * transparent borders are trimmed, and the file is deleted when the dialog leaves composition. The
 * gesture handler, the Canvas drawing and cropSquare share zoom and pan and all apply the same
 * cover-fit base scale, so the saved crop matches what is shown. While preparing or busy, every
 * cancel path is blocked.
 */
package plan.jiyiho.cn.daymark.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import plan.jiyiho.cn.daymark.data.MediaFiles
import plan.jiyiho.cn.daymark.ui.components.GhostButton
import plan.jiyiho.cn.daymark.ui.components.InkButton
import plan.jiyiho.cn.daymark.ui.theme.LocalDaymark

@Composable
fun AvatarCropDialog(
    source: File,
    busy: Boolean,
    onCancel: () -> Unit,
    onConfirm: (MediaFiles.IncomingImage) -> Unit,
) {
    val colors = LocalDaymark.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Stays null while decoding or when MediaFiles.decode yields null, and the confirm button
    // stays disabled while it is null.
    val bitmap by produceState<Bitmap?>(null, source) {
        value = withContext(Dispatchers.IO) {
            MediaFiles.decode(source, 1600)?.let(::trimTransparent)
        }
    }
    // zoom multiplies the cover-fit base scale and is kept within 1..4 by the gesture handler. pan
    // is the image's shift, in viewport pixels, away from the centred position.
    var zoom by remember { mutableStateOf(1f) }
    var pan by remember { mutableStateOf(Offset.Zero) }
    // Stays zero until the first onSizeChanged, so side is 0 and both clamp and confirm return
    // early.
    var viewport by remember { mutableStateOf(IntSize.Zero) }
    var preparing by remember { mutableStateOf(false) }

    // 无论确认/取消/解码失败，离开组合时都删除源文件。
    DisposableEffect(source) { onDispose { source.delete() } }

    val side = min(viewport.width, viewport.height).toFloat()

    // Limits pan so the scaled image always covers the square. Example: a 800×400 image with side
    // 400 gives baseScale max(0.5, 1) = 1, so at zoom 1 maxX = (800 − 400) / 2 = 200 and maxY = 0:
    // horizontal pan stays within ±200 and vertical pan is locked.
    fun clamp(newZoom: Float, newPan: Offset): Offset {
        val image = bitmap ?: return newPan
        if (side <= 0f) return newPan
        val baseScale = max(side / image.width, side / image.height)
        val displayed = baseScale * newZoom
        val maxX = max(0f, (image.width * displayed - side) / 2f)
        val maxY = max(0f, (image.height * displayed - side) / 2f)
        return Offset(newPan.x.coerceIn(-maxX, maxX), newPan.y.coerceIn(-maxY, maxY))
    }

    Dialog(
        onDismissRequest = { if (!preparing && !busy) onCancel() },
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        // The full-screen scrim cancels on tap. It is keyed on busy and preparing so the detector
        // restarts with their current values.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(colors.scrim.copy(alpha = 0.32f))
                .pointerInput(busy, preparing) {
                    detectTapGestures { if (!preparing && !busy) onCancel() }
                },
            contentAlignment = Alignment.Center,
        ) {
            // The empty tap detector on the card consumes taps inside it, so they never reach the
            // scrim's cancel handler.
            Column(
                modifier = Modifier
                    .widthIn(max = 380.dp)
                    .fillMaxWidth()
                    .padding(horizontal = 28.dp)
                    .clip(RoundedCornerShape(26.dp))
                    .background(colors.paper1)
                    .border(1.dp, colors.line, RoundedCornerShape(26.dp))
                    .pointerInput(Unit) { detectTapGestures { /* swallow */ } }
                    .padding(18.dp),
            ) {
                Text("编辑头像", color = colors.ink0, fontSize = 15.sp, letterSpacing = 0.5.sp)
                Spacer(Modifier.height(14.dp))
                // The pointer handler is keyed on bitmap and side, so clamp runs against the
                // current image and viewport size.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(1f)
                        .clip(CircleShape)
                        .background(colors.paper2)
                        .onSizeChanged { viewport = it }
                        .pointerInput(bitmap, side) {
                            // Each gesture event multiplies zoom and coerces it, so zoom 2 with a
                            // 0.4 pinch becomes 0.8 and then 1. Pan is re-clamped with the new
                            // zoom even when there is no drag, so zooming out pulls the image back
                            // to cover the circle.
                            detectTransformGestures { _, dragAmount, gestureZoom, _ ->
                                val updatedZoom = (zoom * gestureZoom).coerceIn(1f, 4f)
                                zoom = updatedZoom
                                pan = clamp(updatedZoom, pan + dragAmount)
                            }
                        },
                    contentAlignment = Alignment.TopStart,
                ) {
                    val image = bitmap
                    if (image != null) {
                        val asset = remember(image) { image.asImageBitmap() }
                        // Uses the same math as clamp and cropSquare, with the canvas size
                        // standing in for side. The image is centred and then offset by pan, and
                        // coerceAtLeast(1f) keeps the destination size from rounding to zero.
                        Canvas(modifier = Modifier.fillMaxSize()) {
                            val baseScale = max(size.width / asset.width, size.height / asset.height)
                            val scale = baseScale * zoom
                            val drawWidth = (asset.width * scale).coerceAtLeast(1f)
                            val drawHeight = (asset.height * scale).coerceAtLeast(1f)
                            val left = (size.width - drawWidth) / 2f + pan.x
                            val top = (size.height - drawHeight) / 2f + pan.y
                            drawImage(
                                image = asset,
                                srcOffset = IntOffset.Zero,
                                srcSize = IntSize(asset.width, asset.height),
                                dstOffset = IntOffset(left.roundToInt(), top.roundToInt()),
                                dstSize = IntSize(drawWidth.roundToInt(), drawHeight.roundToInt()),
                                filterQuality = FilterQuality.Medium,
                            )
                        }
                    }
                    // The outline is drawn after the image so it sits on top of it.
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .border(1.dp, colors.lineStrong, CircleShape),
                    )
                }
                Spacer(Modifier.height(16.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    GhostButton("取消", onClick = onCancel, enabled = !preparing && !busy)
                    Spacer(Modifier.width(10.dp))
                    // zoom and pan are copied before launching so that gestures made during the
                    // crop cannot change it. Setting preparing first blocks repeated taps and
                    // dismissal, and a null crop result is treated as a cancel.
                    InkButton(
                        text = "更换",
                        onClick = {
                            val image = bitmap ?: return@InkButton
                            if (preparing || busy) return@InkButton
                            if (side <= 0f) return@InkButton
                            preparing = true
                            val scale = zoom
                            val offset = pan
                            scope.launch {
                                val result = withContext(Dispatchers.IO) {
                                    cropSquare(context, image, scale, offset, side)
                                }
                                // Cleared before the callback runs, on the coroutine that the
                                // composition scope resumes on.
                                preparing = false
                                if (result == null) onCancel() else onConfirm(result)
                            }
                        },
                        enabled = bitmap != null,
                        loading = preparing || busy,
                    )
                }
            }
        }
    }
}

/**
 * 去掉四边的透明边（把基本全透明的边行/列裁掉），源图没有透明区域时原样返回。
 */
internal fun trimTransparent(source: Bitmap): Bitmap {
    // Opaque bitmaps and images smaller than 8 pixels on either side are returned unchanged.
    if (!source.hasAlpha()) return source
    val width = source.width
    val height = source.height
    if (width < 8 || height < 8) return source

    // 抽样步长：大图隔点采样，较短边约 256 个采样点。
    val step = max(1, min(width, height) / 256)

    // Reads the alpha byte from the top 8 bits of the ARGB pixel, so only alpha above 8 out of 255
    // counts as opaque. Pixels that are almost invisible are treated as transparent.
    fun opaque(x: Int, y: Int): Boolean {
        val pixel = source.getPixel(x, y)
        return (pixel ushr 24) > 8
    }

    // Each edge moves inward until a row or column has any sampled opaque pixel, testing only
    // every step-th pixel. For example, 1000×600 gives step 600 / 256 = 2. For a fully transparent
    // image, top reaches height while bottom stays height − 1, so cropH is 0 and the size check
    // below returns the source.
    var top = 0
    while (top < height) { if ((0 until width step step).any { opaque(it, top) }) break; top++ }
    var bottom = height - 1
    while (bottom > top) { if ((0 until width step step).any { opaque(it, bottom) }) break; bottom-- }
    var left = 0
    while (left < width) { if ((0 until height step step).any { opaque(left, it) }) break; left++ }
    var right = width - 1
    while (right > left) { if ((0 until height step step).any { opaque(right, it) }) break; right-- }

    // 仅在确有透明边、且裁后尺寸不小于 8 时才裁。
    if (top == 0 && left == 0 && bottom == height - 1 && right == width - 1) return source
    // bottom > top and right > left in the loops keep these sizes at least 1 whenever content
    // exists.
    val cropW = right - left + 1
    val cropH = bottom - top + 1
    if (cropW < 8 || cropH < 8) return source
    return Bitmap.createBitmap(source, left, top, cropW, cropH)
}

/**
 * Reverses the on-screen drawing to find which source pixels the viewport shows, then scales them
 * to 512×512. Any exception inside runCatching yields null, which the dialog treats as a cancel.
 */
private fun cropSquare(
    context: Context,
    source: Bitmap,
    zoom: Float,
    pan: Offset,
    side: Float,
): MediaFiles.IncomingImage? = runCatching {
    val baseScale = max(side / source.width, side / source.height)
    val scale = baseScale * zoom

    // side / scale is how many source pixels span the viewport. Example: an 800×400 source with
    // side 400 and zoom 2 gives scale 2 and sourceSize 200. Coercing it to the shorter edge keeps
    // the square inside the bitmap.
    val sourceSize = (side / scale).roundToInt().coerceIn(1, min(source.width, source.height))
    // A positive pan moves the image right or down, so the visible centre moves the opposite way
    // in source pixels. With pan.x 100 in the example above, centreX = 400 − 50 = 350 and
    // sourceLeft = 250, while sourceTop = 200 − 100 = 100.
    val desiredCenterX = source.width / 2f - (pan.x / scale)
    val desiredCenterY = source.height / 2f - (pan.y / scale)
    // The coercion keeps the square inside the bitmap even when rounding or an unclamped pan would
    // push it past an edge.
    val sourceLeft = (desiredCenterX - sourceSize / 2f)
        .roundToInt().coerceIn(0, source.width - sourceSize)
    val sourceTop = (desiredCenterY - sourceSize / 2f)
        .roundToInt().coerceIn(0, source.height - sourceSize)

    val cropped = Bitmap.createBitmap(source, sourceLeft, sourceTop, sourceSize, sourceSize)
    val output = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(output)
    // 先用 #FAF8F2 实心填满背景，避免透明像素进入保存的 JPEG 头像。
    canvas.drawColor(android.graphics.Color.parseColor("#FAF8F2"))
    canvas.drawBitmap(cropped, null, Rect(0, 0, 512, 512), Paint(Paint.FILTER_BITMAP_FLAG))
    // Bitmap.createBitmap can return the source itself when the subset covers all of it, and the
    // identity check keeps that displayed bitmap from being recycled.
    if (cropped !== source) cropped.recycle()

    // A random UUID name keeps repeated crops in the shared incoming directory from overwriting
    // each other.
    val directory = File(context.cacheDir, "incoming").apply { mkdirs() }
    val target = File(directory, "avatar-${UUID.randomUUID()}.jpg")
    target.outputStream().use { stream ->
        output.compress(Bitmap.CompressFormat.JPEG, 90, stream)
    }
    // The output is recycled once it is written, and the 512 dimensions passed to wrap match the
    // canvas size above.
    output.recycle()
    MediaFiles.wrap(target, 512, 512)
}.getOrNull()
