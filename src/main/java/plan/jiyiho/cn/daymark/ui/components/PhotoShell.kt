/*
 * Animates a photo between its source rectangle, given in window coordinates, and a resting
 * position filling the shell, by moving, scaling and rounding a graphics layer. bind must run
 * before enter, because useTransform is fixed there from the rectangle and reducedFallback.
 * onLayout supplies the shell origin that layer subtracts from that rectangle. enter and
 * requestClose only drive zoom, and layer reads zoom on every draw, so the layer follows it.
 * requestClose returns false when no transform is active, so the caller must close by other means.
 */
package plan.jiyiho.cn.daymark.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.unit.Dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class PhotoShell(private val scope: CoroutineScope) {
    /** 0 = 停在实框位置，1 = 铺满外壳的静止位 */
    private val zoom = Animatable(0f)
    /**
     * Read only in bind, so setting it after bind leaves the current useTransform unchanged.
     */
    internal var reducedFallback = false

    private var rawTarget by mutableStateOf<Rect?>(null) // 窗口坐标实框（raw）
    private var targetAspect by mutableStateOf<Float?>(null) // 目标宽高比；为空时取实框比例
    private var useTransform by mutableStateOf(false)
    var closing by mutableStateOf(false)
        private set

    /** 外壳 shell 在窗口里的左上角（layout 实测）；raw 源框减它才是正确的屏内偏移 */
    private var origin = Offset.Zero

    val transformActive: Boolean get() = useTransform
    val progress: Float get() = zoom.value

    /** 面板渐显跟随进度；不走变换时直接不透明 */
    val backdropAlpha: Float
        get() = if (useTransform) zoom.value else 1f

    /** 记录实框与比例；无实框或 reducedFallback 时不进变换路径 */
    fun bind(rectWindow: Rect?, aspect: Float?) {
        rawTarget = rectWindow
        targetAspect = aspect
        useTransform = rectWindow != null && !reducedFallback
    }

    internal suspend fun enter() {
        // Without a transform, zoom snaps to 1 so progress reads fully open at once.
        if (transformActive) zoom.animateTo(1f, tween(PHOTO_ZOOM_ENTER_MS, easing = photoZoomEase)) else zoom.snapTo(1f)
    }

    fun requestClose(onClosed: () -> Unit, dragY: MutableFloatState? = null): Boolean {
        // False tells the caller this path did not handle the close.
        if (!transformActive) return false
        // A repeat call during the exit reports handled without starting a second exit.
        if (closing) return true
        closing = true
        scope.launch {
            if (dragY != null && dragY.floatValue > 0f) {
                // 下拉已走位 → 坐标只会从当前位回 0（不是跳满再退）
                val from = dragY.floatValue
                launch {
                    val duration = 320L
                    val start = withFrameNanos { it }
                    while (true) {
                        val t = withFrameNanos { it }
                        // 帧时间是纳秒，换算成毫秒再除以时长
                        val p = ((t - start) / 1_000_000f / duration).coerceIn(0f, 1f)
                        dragY.floatValue = from * (1f - photoZoomEase.transform(p))
                        if (p >= 1f) break
                    }
                    // Pins the end value exactly at 0 after the last eased frame.
                    dragY.floatValue = 0f
                }
            }
            // onClosed runs once zoom reaches 0, whether or not the drag reset above has finished.
            zoom.animateTo(0f, tween(PHOTO_ZOOM_EXIT_MS, easing = photoZoomEase))
            onClosed()
        }
        return true
    }

    /** 记录 shell 的实测窗口位置 */
    internal fun onLayout(coords: LayoutCoordinates) {
        // A detached node has no valid window position, so the last origin is kept.
        if (coords.isAttached) origin = coords.positionInWindow()
    }

    /**
     * 在图层上按进度做位移 + 缩放 + 圆角变换：进度 0 时内容落在实框上，进度 1 时铺满外壳。
     * 坐标：gl.size 是外壳尺寸，raw 源框是窗口坐标，减去 origin 换到外壳坐标。
     */
    internal fun layer(gl: GraphicsLayerScope, corner: Dp) {
        val p = zoom.value
        val raw = rawTarget
        gl.scaleX = 1f
        gl.scaleY = 1f
        gl.translationX = 0f
        gl.translationY = 0f
        gl.clip = false
        // Transform fields are reset first, so a missing rectangle or a finished zoom leaves the
        // layer untransformed.
        if (raw == null || p >= 1f) return
        val boxW = gl.size.width
        val boxH = gl.size.height
        if (boxW <= 0f || boxH <= 0f) return
        // 外壳坐标下的实框（窗口坐标减 shell 实测原点）
        val target = Rect(
            raw.left - origin.x,
            raw.top - origin.y,
            raw.right - origin.x,
            raw.bottom - origin.y,
        )
        if (target.width <= 0f || target.height <= 0f) return
        // 按宽高比在外壳内 fit 出内容的实际尺寸
        val aspect = targetAspect ?: (target.width / target.height)
        val baseW = boxH * aspect
        // Box 1000×2000 with aspect 1 gives baseW 2000 ≥ 1000, so the fit is 1000×1000; with
        // aspect 0.25, baseW 500 gives 500×2000.
        val (fitW, fitH) = if (baseW >= boxW) boxW to boxW / aspect else baseW to boxH
        val inv = 1f - p // inv=1 时位移满额、缩放满额
        val screenCx = boxW / 2f
        val screenCy = boxH / 2f
        val targetCx = (target.left + target.right) / 2f
        val targetCy = (target.top + target.bottom) / 2f
        // At p = 0 the fitted content is scaled onto the rectangle, e.g. a target 200 wide over
        // fitW 1000 gives 0.2; at p = 1 the scale is 1.
        gl.scaleX = 1f + (target.width / fitW - 1f) * inv
        gl.scaleY = 1f + (target.height / fitH - 1f) * inv
        gl.translationX = (targetCx - screenCx) * inv
        gl.translationY = (targetCy - screenCy) * inv
        gl.clip = true
        // The corner radius shrinks linearly to 0 as the content reaches the shell.
        gl.shape = RoundedCornerShape(with(gl) { (corner.toPx() * inv).toDp() })
    }
}
