/*
 * Composables that load photos through ImageDiskCache and draw them in framed slots with a
 * fade-and-unblur reveal. Each loader first peeks the cache synchronously during composition, so a
 * cached bitmap can appear on the first frame. It then runs the full load inside produceState,
 * keyed by the photo's identity. rememberPhotoLoad adds a failed flag and a retry counter, which
 * PostPhoto and ChatPhoto bump on tap to rerun the load. Every drawn bitmap goes through
 * photoBlurIn, which shares the process-wide photosRevealed set, so a non-null key animates at
 * most once while the process lives.
 */
package plan.jiyiho.cn.daymark.ui.components

import android.graphics.BitmapFactory
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import plan.jiyiho.cn.daymark.data.ImageDiskCache
import plan.jiyiho.cn.daymark.ui.icons.DaymarkIcons
import plan.jiyiho.cn.daymark.ui.rememberReducedMotion
import plan.jiyiho.cn.daymark.ui.theme.LocalDaymark

/**
 * Loads a remote photo, starting from the disk cache's peeked bitmap when available.
 * Yields null while loading and on failure; no spinner is drawn.
 */
@Composable
fun rememberRemotePhoto(url: String?, maxEdge: Int = 1440): ImageBitmap? {
    val context = LocalContext.current
    // The key comes from photoRevealKey, so with maxEdge 1440 it reads "<cache key>@1440", or
    // "<url>@1440" when keyFromUrl gives null. Two URLs that share a cache key load as one photo,
    // and a null url gives a null key.
    val photoKey = remember(url, maxEdge) { photoRevealKey(url, maxEdge) }
    // Peeking seeds produceState's value for each key, so a cached photo shows without waiting for
    // load.
    val stableData = url?.let { ImageDiskCache.peek(it, maxEdge)?.asImageBitmap() }
    return produceState<ImageBitmap?>(initialValue = stableData, key1 = photoKey) {
        value = stableData
        // This is null for a null url or when load yields no bitmap, and callers then show only
        // their background.
        value = if (url == null) null else ImageDiskCache.load(context, url, maxEdge)?.asImageBitmap()
    }.value
}

/**
 * Holds the reveal keys that have already animated. Nothing in this file removes entries, so the
 * set grows with each distinct photo revealed.
 */
private val photosRevealed = mutableSetOf<String>()

/**
 * Best-effort stable identity for the reveal only.
 */
fun photoRevealKey(url: String?, maxEdge: Int): String? =
    url?.let { ImageDiskCache.keyFromUrl(it)?.plus("@$maxEdge") ?: "$it@$maxEdge" }

@Composable
private fun rememberPhotoLoad(url: String?, maxEdge: Int, retry: Int): PhotoLoad {
    val context = LocalContext.current
    val photoKey = remember(url, maxEdge) { photoRevealKey(url, maxEdge) }
    val stable = url?.let { ImageDiskCache.peek(it, maxEdge)?.asImageBitmap() }
    // Keyed by retry as well, so each increment restarts the load. The state object survives key
    // changes, and nothing resets it here, so during a retry the previous failed value stays until
    // the new load ends.
    return produceState(initialValue = PhotoLoad(stable, false), key1 = photoKey, key2 = retry) {
        val loaded = if (url == null) null else ImageDiskCache.load(context, url, maxEdge)?.asImageBitmap()
        // failed means only that no bitmap arrived, so a null url and a load that returns null
        // look the same.
        value = PhotoLoad(loaded, loaded == null)
    }.value
}

/**
 * Photos fade in and unblur from a 14.dp blur on first reveal (700ms,
 * cubic-bezier(.16,1,.3,1)). Keyed by a stable photo identity: each key animates
 * only once per process, so the same photo does not animate again.
 * Reduce motion: a short 220ms animation instead.
 */
@Composable
fun Modifier.photoBlurIn(key: String? = null): Modifier {
    // add returns false once the key is in the set, so only the first composition to see a key
    // animates, and remember(key) keeps that answer across recompositions. A null key always
    // animates.
    val shouldAnimate = remember(key) { key == null || photosRevealed.add(key) }
    if (!shouldAnimate) return this
    val reduce = rememberReducedMotion()
    // Progress 0 is transparent and fully blurred; progress 1 is opaque and sharp.
    val progress = remember { Animatable(0f) }
    // The blur radius is converted with the composition's density.
    val density = LocalDensity.current
    // Keyed on reduce, so toggling reduced motion mid-reveal reruns animateTo from the current
    // progress with the other timing.
    LaunchedEffect(reduce) {
        if (reduce) progress.animateTo(1f, tween(220))
        else progress.animateTo(1f, tween(700, easing = CubicBezierEasing(0.16f, 1f, 0.3f, 1f)))
    }
    // Reading the value in composition makes each animation frame recompose this call and rebuild
    // the layer block with the new progress.
    val progressValue = progress.value
    return this.graphicsLayer {
        alpha = progressValue
        // At density 2, 14.dp is 28px, so progress 0.5 gives a 14px blur. Below 0.5px the effect
        // is dropped rather than applied.
        val radius = (1f - progressValue) * with(density) { 14.dp.toPx() }
        renderEffect = if (radius > 0.5f) BlurEffect(radius, radius) else null
    }
}

@Composable
fun PostPhoto(
    url: String,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    aspectRatio: Float? = null,
    shape: Shape = RoundedCornerShape(13.dp),
    onClick: (() -> Unit)? = null,
) {
    val c = LocalDaymark.current
    // Resets to 0 for a new url, so a retry count never carries over between photos.
    val retry = remember(url) { mutableIntStateOf(0) }
    val load = rememberPhotoLoad(url, 1440, retry.intValue)
    val bitmap = load.bitmap
    // An explicit aspectRatio wins. Otherwise a 1080×720 bitmap gives 1.5, and until a bitmap
    // arrives the frame is square.
    val ratio = aspectRatio ?: bitmap?.let { it.width.toFloat() / it.height } ?: 1f
    // On failure a tap retries the load instead of opening the viewer.
    val interaction = remember { MutableInteractionSource() }
    // The failed branch is checked first, so onClick is ignored while the photo is in the failed
    // state.
    val clickable = when {
        load.failed -> Modifier.pressable(interactionSource = interaction) { retry.intValue += 1 }
        onClick != null -> Modifier.pressable(interactionSource = interaction, onClick = onClick)
        else -> Modifier
    }
    // clip comes before background and border so both follow the shape. The thumb anchor is
    // attached only when the photo can be opened.
    val frame = modifier.aspectRatio(ratio)
        .then(if (onClick != null) Modifier.photoThumbAnchor(photoAnchorKey(url)) else Modifier)
        .clip(shape)
        // Surface color while the photo is loading.
        .background(c.paper2)
        .border(1.dp, if (load.failed) c.lineStrong else c.line, shape)
        .then(clickable)
    Box(modifier = frame, contentAlignment = Alignment.Center) {
        // While loading (no bitmap and not failed), nothing is drawn over the background.
        if (bitmap != null) {
            Image(
                bitmap = bitmap,
                contentDescription = contentDescription,
                modifier = Modifier.fillMaxSize().photoBlurIn(photoRevealKey(url, 1440)),
                contentScale = ContentScale.Crop,
            )
        } else if (load.failed) {
            Column(
                modifier = Modifier.padding(horizontal = 10.dp),
                verticalArrangement = Arrangement.spacedBy(5.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Icon(DaymarkIcons.image, null, Modifier.size(17.dp), tint = c.ink2)
                Text(
                    "图片没加载出来",
                    color = c.ink1,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Medium,
                )
                Text("点按重试", color = c.ink2, fontSize = 10.5.sp)
            }
        }
    }
}

@Composable
fun RemoteImage(
    url: String,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    scale: ContentScale = ContentScale.Crop,
) {
    val c = LocalDaymark.current
    // Uses the default maxEdge of 1440, matching the reveal key below. There is no retry here, so
    // a failed load leaves only the background.
    val bitmap = rememberRemotePhoto(url)
    // Surface-colored like PostPhoto, so an unloaded or failed photo reads as neutral.
    Box(modifier = modifier.background(c.paper2), contentAlignment = Alignment.TopStart) {
        if (bitmap != null) {
            Image(
                bitmap = bitmap,
                contentDescription = contentDescription,
                modifier = Modifier.fillMaxSize().photoBlurIn(photoRevealKey(url, 1440)),
                contentScale = scale,
            )
        }
    }
}

/**
 * [url] is a remote URL or a local file path (starting with `/` or `file:`).
 * Local paths bypass the disk cache and are decoded directly; [maxEdge] bounds
 * the decoded size.
 */
@Composable
fun ChatImage(
    url: String,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    scale: ContentScale = ContentScale.Crop,
    maxEdge: Int = 1440,
) {
    val colors = LocalDaymark.current
    val c = LocalContext.current
    val photoKey = remember(url) { ImageDiskCache.keyFromUrl(url) }
    // A leading slash or file: marks a local path. The file: prefix is stripped, so
    // "file:/a/b.jpg" becomes "/a/b.jpg".
    val local = remember(url) {
        if (url.startsWith("/") || url.startsWith("file:")) File(url.removePrefix("file:")) else null
    }
    // Local files are never peeked, so they start as null until decoded.
    val cached = if (local == null) ImageDiskCache.peek(url, maxEdge) else null
    // Keyed by the local File, else the cache key, else the raw url, plus maxEdge. Value is reset
    // to cached first because produceState keeps the previous key's value.
    val bitmap = produceState(cached, local ?: photoKey ?: url, maxEdge) {
        value = cached
        value = if (local != null) {
            // Local files are decoded directly, downsampled towards maxEdge.
            withContext(Dispatchers.IO) {
                val path = local.path
                // The first pass reads only the dimensions. If it fails, outWidth and outHeight
                // are -1, and the loop below leaves sample at 1.
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeFile(path, bounds)
                var sample = 1
                // A maxEdge of 0 or less decodes at full size.
                if (maxEdge > 0) {
                    // Doubles while the halved long edge would still reach maxEdge. For 4000×3000
                    // with 1440, sample becomes 2 (2000 ≥ 1440, then 1000 < 1440), decoding to
                    // 2000×1500, so sampling never takes the long edge below maxEdge.
                    while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxEdge) sample *= 2
                }
                // decodeFile gives null for an undecodable file, which leaves only the background.
                BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sample })
            }
        } else {
            // Remote URLs go through the disk cache. The reveal key below still comes from
            // photoRevealKey, not photoKey.
            ImageDiskCache.load(c, url, maxEdge)
        }
    }.value
    Box(modifier = modifier.background(colors.paper2), contentAlignment = Alignment.TopStart) {
        if (bitmap != null) {
            Image(
                bitmap = bitmap.asImageBitmap(),
                contentDescription = contentDescription,
                modifier = Modifier.fillMaxSize().photoBlurIn(photoRevealKey(url, maxEdge)),
                contentScale = scale,
            )
        }
    }
}

/**
 * Compact message photo. Proportion comes from the decoded bitmap, capped by
 * [maxWidth] and [maxHeight]. On failure a tap retries the load.
 */
@Composable
fun ChatPhoto(
    url: String,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    maxWidth: Dp = 200.dp,
    maxHeight: Dp = 268.dp,
    onClick: (() -> Unit)? = null,
) {
    val colors = LocalDaymark.current
    // Resets to 0 for a new url, as in PostPhoto.
    val retry = remember(url) { mutableIntStateOf(0) }
    val load = rememberPhotoLoad(url, 1440, retry.intValue)
    val bitmap = load.bitmap
    // The ratio comes only from the bitmap, so the frame is square while loading and on failure.
    val ratio = bitmap?.let { it.width.toFloat() / it.height } ?: 1f
    val shape = RoundedCornerShape(14.dp)
    val interaction = remember { MutableInteractionSource() }
    // As in PostPhoto, a failed state takes the tap for a retry before onClick is considered.
    val clickable = when {
        load.failed -> Modifier.pressable(interactionSource = interaction) { retry.intValue += 1 }
        onClick != null -> Modifier.pressable(interactionSource = interaction, onClick = onClick)
        else -> Modifier
    }
    // The caps come before aspectRatio, so the frame fits the ratio inside them. With the
    // defaults, ratio 0.5 at 200 dp wide would need 400 dp of height, which is too tall, so it
    // settles at 134×268 dp. While loading it is 200×200.
    val frame = modifier
        .widthIn(max = maxWidth)
        .heightIn(max = maxHeight)
        .aspectRatio(ratio)
        .clip(shape)
        .background(colors.paper2)
        .border(1.dp, if (load.failed) colors.lineStrong else colors.line, shape)
        .then(clickable)
    Box(modifier = frame, contentAlignment = Alignment.Center) {
        if (bitmap != null) {
            Image(
                bitmap = bitmap,
                contentDescription = contentDescription,
                modifier = Modifier.fillMaxSize().photoBlurIn(photoRevealKey(url, 1440)),
                contentScale = ContentScale.Crop,
            )
        } else if (load.failed) {
            // Failure icon, message and retry hint, laid out the same as PostPhoto's.
            Column(
                modifier = Modifier.padding(horizontal = 10.dp),
                verticalArrangement = Arrangement.spacedBy(5.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Icon(DaymarkIcons.image, null, Modifier.size(17.dp), tint = colors.ink2)
                Text("图片没加载出来", color = colors.ink1, fontSize = 11.sp, fontWeight = FontWeight.Medium)
                Text("点按重试", color = colors.ink2, fontSize = 10.5.sp)
            }
        }
    }
}
