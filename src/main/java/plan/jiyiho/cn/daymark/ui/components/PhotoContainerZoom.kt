package plan.jiyiho.cn.daymark.ui.components

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import plan.jiyiho.cn.daymark.ui.rememberReducedMotion

val photoZoomEase = CubicBezierEasing(0.16f, 1f, 0.3f, 1f)
const val PHOTO_ZOOM_ENTER_MS = 420
const val PHOTO_ZOOM_EXIT_MS = 320
val PhotoZoomThumbRadius = 14.dp

internal fun photoAnchorKey(url: String): String = "photo-$url"

/** Last recorded window bounds of the thumbnail registered under [key], if any. */
internal fun photoThumbRect(key: String?): Rect? = if (key != null) PhotoAnchorStore.rect(key) else null

/** Records this element's bounds under [key]; a null or empty key leaves the modifier unchanged. */
internal fun Modifier.photoThumbAnchor(key: String?): Modifier =
    if (!key.isNullOrEmpty()) photoThumbAnchors(listOf(key)) else this

/**
 * Records this element's window bounds under every non-empty key and removes
 * them again when the element leaves the composition.
 */
internal fun Modifier.photoThumbAnchors(keys: List<String?>): Modifier {
    // Null and empty keys are dropped before keying the effect, so an all-blank list adds no
    // modifier.
    val filled = keys.mapNotNull { key -> key?.takeIf { it.isNotEmpty() } }
    if (filled.isEmpty()) return this
    return composed {
        // Keyed on the filtered key list: when the keys change, the old keys are cleared before
        // the effect restarts, so bounds do not stay under keys this element no longer uses.
        DisposableEffect(filled) {
            onDispose { filled.forEach { PhotoAnchorStore.clear(it) } }
        }
        onGloballyPositioned { coords ->
            if (!coords.isAttached) return@onGloballyPositioned
            val rect = coords.boundsInWindow()
            // Skip empty bounds so a collapsed layout does not overwrite a valid anchor.
            if (rect.width <= 0f || rect.height <= 0f) return@onGloballyPositioned
            // All keys get the same bounds, so one element can anchor several photos.
            filled.forEach { PhotoAnchorStore.put(it, rect) }
        }
    }
}

/** Creates a [PhotoShell] bound to [rect] and [corner] and starts its enter animation. */
@Composable
internal fun rememberPhotoShell(
    rect: Rect?,
    corner: Float? = null,
    reduceMotion: Boolean = rememberReducedMotion(),
): PhotoShell {
    val scope = rememberCoroutineScope()
    // Keyed only on scope, so rect, corner and reduceMotion are read once at creation; later
    // values of these arguments are never rebound.
    val shell = remember(scope) { PhotoShell(scope).apply { reducedFallback = reduceMotion; bind(rect, corner) } }
    // Run the enter animation once.
    LaunchedEffect(Unit) { shell.enter() }
    return shell
}

/** Reports layout to [shell] and applies its layer transform with the given [corner] radius. */
internal fun Modifier.photoShellTransform(
    shell: PhotoShell,
    corner: Dp = PhotoZoomThumbRadius,
): Modifier =
    this.onGloballyPositioned { shell.onLayout(it) }
        .graphicsLayer { shell.layer(this, corner) }
