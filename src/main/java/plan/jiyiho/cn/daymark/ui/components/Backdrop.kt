/*
 * Picks readable text colors for content drawn over a photo, and draws photos either as a blurred
 * backdrop or as a plain cropped picture. The photo's brightness comes from an 8x8 downscale. A
 * veil opacity grows with the blur level, and the photo brightness is blended with the card or
 * canvas color by that veil. The blend is compared against the tone's colors to keep the
 * TemplateTone or replace it. PhotoBackdrop draws the same veil over the blurred image, so the
 * drawn overlay matches the mix used for the color choice.
 */
package plan.jiyiho.cn.daymark.ui.components

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import plan.jiyiho.cn.daymark.domain.PHOTO_BLUR_DEFAULT

// 照片按毛玻璃度铺底、层压到画布色下；veil 是盖在照片上的画布色的不透明度。
private fun veilFor(photoLum: Float, paperLum: Float): Float =
    ((0.74f - photoLum) / (paperLum - photoLum).coerceAtLeast(0.08f)).coerceIn(0.5f, 0.92f)

private fun ImageBitmap.averageLuminance(): Float {
    // A filtered 8x8 downscale averages the photo cheaply. The weights are applied to the raw sRGB
    // bytes without linearizing them, and alpha is ignored.
    val px = Bitmap.createScaledBitmap(asAndroidBitmap(), 8, 8, true)
    val buf = IntArray(64)
    px.getPixels(buf, 0, 8, 0, 0, 8, 8)
    var sum = 0.0
    for (c in buf) {
        val r = (c shr 16) and 0xFF
        val g = (c shr 8) and 0xFF
        val b = c and 0xFF
        sum += 0.2126 * r + 0.7152 * g + 0.0722 * b
    }
    // Dividing by the 64 samples and by 255 gives a value from 0 to 1. An all-white photo gives 1.
    return (sum / buf.size / 255.0).toFloat()
}

/**
 * The blur factor runs from 0.24 at blur 0 to 1.0 at blur 100. Example: photo 0.3 and paper 0.9
 * give (0.74-0.3)/0.6 ≈ 0.733. At blur 50 the factor is 0.62, so the veil is about 0.455.
 */
private fun ImageBitmap.veilOf(paper: Color, blur: Int): Float =
    veilFor(averageLuminance(), paper.luminance()) *
        (0.24f + 0.76f * (blur.coerceIn(0, 100) / 100f))

private fun Float.srgbToLinear(): Float =
    if (this <= 0.04045f) this / 12.92f else ((this + 0.055f) / 1.055f).pow(2.4f)

private fun contrastOf(a: Float, b: Float): Float = (max(a, b) + 0.05f) / (min(a, b) + 0.05f)

/**
 * 照片卡上的文字色：照片与卡面底色叠出的亮度下，原墨对比 ≥ 3.2 且不逊于底色时原样返回；
 * 否则整套改用不透明的卡面底色派生。
 */
fun cardPhotoTone(bitmap: ImageBitmap, tone: TemplateTone, blur: Int): TemplateTone {
    val v = bitmap.veilOf(tone.background, blur)
    // This is a gamma-space weighted sum, like averageLuminance, so the two can be blended
    // directly. The blend is linearized afterwards so it compares with Color.luminance() values.
    val paperLum = tone.background.red * 0.2126f +
        tone.background.green * 0.7152f + tone.background.blue * 0.0722f
    val eff = (bitmap.averageLuminance() * (1f - v) + paperLum * v).srgbToLinear()
    val inkContrast = contrastOf(eff, tone.ink.luminance())
    val backgroundContrast = contrastOf(eff, tone.background.luminance())
    // Ink must both reach 3.2:1 and do at least as well as the background color, or the whole tone
    // is replaced.
    if (inkContrast >= 3.2f && inkContrast >= backgroundContrast) return tone
    val solid = tone.background.copy(alpha = 1f)
    // The fallback drops the original ink and accent and derives both from the opaque card color
    // at reduced alpha.
    return tone.copy(
        background = solid,
        ink = solid.copy(alpha = 0.74f),
        accent = solid.copy(alpha = 0.36f),
    )
}

/**
 * 画布（或铺在画布下的照片）上的文字色：原墨对比过 4:1 就原样；
 * 否则从原墨、底色、白、黑里挑对比最高的一个。
 * @param bitmap 为 null 时只按画布色算亮度。
 */
fun canvasChromeTone(bitmap: ImageBitmap?, canvas: Color, tone: TemplateTone, blur: Int = PHOTO_BLUR_DEFAULT): TemplateTone {
    val lum = when {
        bitmap == null -> canvas.luminance()
        else -> {
            val v = bitmap.veilOf(canvas, blur)
            val paperLum = canvas.red * 0.2126f + canvas.green * 0.7152f + canvas.blue * 0.0722f
            (bitmap.averageLuminance() * (1f - v) + paperLum * v).srgbToLinear()
        }
    }
    if (contrastOf(lum, tone.ink.luminance()) >= 4.0f) return tone
    // Four candidates are tried, and maxBy keeps the first one on ties, so the original ink wins
    // an equal score.
    val ink = listOf(tone.ink, tone.background, Color.White, Color.Black)
        .maxBy { contrastOf(lum, it.luminance()) }
    // The chosen color also becomes the background, not only the ink.
    return tone.copy(background = ink, ink = ink.copy(alpha = 0.78f), accent = ink.copy(alpha = 0.36f))
}

/**
 * 加框照片：毛玻璃照片铺满 + 1dp 描边。
 */
@Composable
fun CardPhotoInside(
    bitmap: ImageBitmap,
    tint: Color,
    blur: Int,
    borderColor: Color,
    shape: Shape,
    modifier: Modifier = Modifier,
) {
    Box(modifier = modifier) {
        PhotoBackdrop(bitmap = bitmap, tint = tint, blur = blur, modifier = Modifier.matchParentSize())
        Box(Modifier.matchParentSize().border(1.dp, borderColor, shape))
    }
}

/**
 * 无框照片：铺满宽度，按原比例（钳进 0.78~1.6）定高；给了 height 则按它定高。
 */
@Composable
fun CardPhotoBelow(
    bitmap: ImageBitmap,
    backgroundColor: Color,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    /** 非 null 时照片定高；null 时按比例 */
    height: Dp? = null,
) {
    val interaction = remember { MutableInteractionSource() }
    // A height below 1 is treated as 1 to avoid dividing by zero. A 4000x1000 photo gives 4, which
    // is clamped to 1.6.
    val ratio = (bitmap.width.toFloat() / bitmap.height.coerceAtLeast(1)).coerceIn(0.78f, 1.6f)
    // Press feedback and click handling are attached only when onClick is given.
    val openGesture = if (onClick != null) Modifier.pressable(interaction, onClick = onClick, pressedScale = 0.985f) else Modifier
    Box(
        modifier.fillMaxWidth()
            .then(if (height != null) Modifier.height(height) else Modifier.aspectRatio(ratio))
            .background(backgroundColor)
            .then(openGesture),
    ) {
        Image(bitmap, "照片", Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
    }
}

// 毛玻璃照片：铺满并按 blur 模糊，再盖一层不透明度为 veil 的 tint。
@Composable
fun PhotoBackdrop(bitmap: ImageBitmap, tint: Color, modifier: Modifier = Modifier, blur: Int = PHOTO_BLUR_DEFAULT) {
    val t = blur.coerceIn(0, 100) / 100f
    // The key uses t, which comes from the clamped blur. Blur values above 100 therefore share one
    // cached veil, and veilOf clamps the same way.
    val veil = remember(bitmap, tint, t) { bitmap.veilOf(tint, blur) }
    Box(modifier) {
        Image(
            bitmap, null, Modifier.matchParentSize().blur((t * 22f).dp),
            contentScale = ContentScale.Crop,
        )
        // This overlay uses the veil from veilOf, the same value the tone functions use for their
        // luminance blend.
        Box(Modifier.matchParentSize().background(tint.copy(alpha = veil)))
    }
}
