package plan.jiyiho.cn.daymark.ui.components

import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import plan.jiyiho.cn.daymark.data.ImageDiskCache
import plan.jiyiho.cn.daymark.ui.theme.DaymarkFonts
import plan.jiyiho.cn.daymark.ui.theme.LocalDaymark

/**
 * An avatar clipped to [shape] that renders the [url] photo, falling back to
 * the first initial of [name] on a tinted background when there isn't one.
 *
 * The photo starts from whatever [ImageDiskCache] already holds in memory and
 * is then loaded asynchronously; a blank url or a failed load yields null and
 * the initial fallback. The bitmap is drawn with `Crop` so it fills the shape.
 *
 * When [official] is on and the avatar is big enough (>= 20dp), a paper disc
 * with a gold check is drawn at its bottom-end corner. Smaller avatars can't
 * show that detail legibly, so the badge is left out.
 */
@Composable
fun Avatar(
    url: String?,
    name: String,
    size: Dp,
    modifier: Modifier = Modifier,
    official: Boolean = false,
    shape: Shape = CircleShape,
) {
    val t = LocalDaymark.current
    val context = LocalContext.current
    // Memory hit first, then disk/network load off the composition.
    val bitmap by produceState<Bitmap?>(ImageDiskCache.peek(url), url) {
        // A blank url always ends as null, even if the memory peek returned a bitmap. A url change
        // restarts the load from a fresh peek.
        value = if (url.isNullOrBlank()) null else ImageDiskCache.load(context, url)
    }

    // Sizing the outer box only when the badge shows lets BottomEnd put the badge on the avatar's
    // own corner. Otherwise the caller's modifier passes through unchanged.
    Box(modifier = if (official && size >= GiantAvatarThreshold) {
        modifier.size(size)
    } else {
        modifier
    }, contentAlignment = if (official && size >= GiantAvatarThreshold) {
        Alignment.BottomEnd
    } else {
        Alignment.Center
    }) {
        Box(
            modifier = Modifier
                .size(size)
                .clip(shape)
                .background(t.paper2)
                .border(1.dp, t.line, shape),
            contentAlignment = Alignment.Center,
        ) {
            // The delegated state is copied to a local so the null check can smart-cast it.
            val image = bitmap
            if (image != null) {
                Image(
                    bitmap = image.asImageBitmap(),
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxSize()
                        .photoBlurIn(photoRevealKey(url, 256)),
                    contentScale = ContentScale.Crop,
                )
            } else {
                // An empty name gives an empty initial. The glyph is 38% of the edge, so a 40dp
                // avatar gets about 15.2sp.
                Text(
                    text = name.take(if (name.isEmpty()) 0 else name.offsetByCodePoints(0, 1)),
                    color = t.ink2,
                    fontSize = with(LocalDensity.current) { (size * 0.38f).toSp() },
                    fontFamily = DaymarkFonts.display,
                )
            }
        }

        if (official && size >= GiantAvatarThreshold) {
            // The badge is 40% of the edge, clamped to 9..18dp. At 20dp that gives 8dp, raised to
            // 9dp; at 60dp it gives 24dp, capped to 18dp.
            val badge = (size * 0.4f).coerceIn(9.dp, 18.dp)
            Box(
                modifier = Modifier
                    .size(badge)
                    .clip(CircleShape)
                    .background(t.paper1)
                    .padding(if (badge < 12.dp) 1.dp else 1.5.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                androidx.compose.foundation.Canvas(modifier = Modifier.fillMaxSize()) {
                    // With no radius given, the circle fills the padded canvas, leaving the paper
                    // ring around it.
                    drawCircle(color = t.goldFill)
                    // The badge is square, so width alone scales both axes.
                    val w = this.size.width
                    val path = Path().apply {
                        // The V runs from (0.3, 0.37) down to (0.5, 0.68) and back up to (0.7,
                        // 0.37), stroked at 11% of the width.
                        moveTo(w * 0.3f, w * 0.37f)
                        lineTo(w * 0.5f, w * 0.68f)
                        lineTo(w * 0.7f, w * 0.37f)
                    }
                    drawPath(
                        path = path,
                        color = t.ink0,
                        style = Stroke(
                            width = w * 0.11f,
                            cap = StrokeCap.Round,
                            join = StrokeJoin.Round,
                        ),
                    )
                }
            }
        }
    }
}

// At or above this edge an avatar is large enough to host the corner check badge.
private val GiantAvatarThreshold = 20.dp
