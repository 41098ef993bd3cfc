package plan.jiyiho.cn.daymark.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import plan.jiyiho.cn.daymark.domain.DaymarkEvent
import plan.jiyiho.cn.daymark.ui.theme.easeOut
import kotlin.math.roundToInt

/** Drag-to-reorder state machine: grab → slide → (edge auto-scroll) → commit to stored order. */
internal class SortController {
    /**
     * Full stored list; commit maps the working order back onto these positions.
     */
    var all: List<DaymarkEvent> = emptyList()
    var visible: List<String> = emptyList() // displayed ids
    var pinned: Set<String> = emptySet() // not draggable
    var dragging by mutableStateOf<String?>(null) // non-null: handle is being dragged
    var active by mutableStateOf(false) // sort mode: display is the working order
    var order by mutableStateOf<List<String>>(emptyList())
    var shift by mutableStateOf(0f) // drag offset from the pressed slot (px)
    /**
     * Diff base: a drop that leaves the order unchanged triggers no onReorder.
     */
    private var startOrder: List<String> = emptyList() // working order at mode entry (diff base)

    val heights = mutableMapOf<String, Int>() // measured row heights (px)
    val rowY = mutableMapOf<String, Float>() // row top in non-scrolling root coords
    private val slides = mutableMapOf<String, Animatable<Float, AnimationVector1D>>()
    var viewTop = 0f // visible band of the (non-scrolling) root, root coords
    var viewBottom = 0f
    var scroll: ScrollState? = null
    var scope: CoroutineScope? = null
    var reduceMotion = false
    var featured: String? = null

    var onGrab: () -> Unit = {}
    var onSwap: () -> Unit = {}
    var onReorder: (List<String>) -> Unit = {}
    var onLongPress: (String) -> Unit = {}

    private var lastRoot: Float? = null
    private var auto: Job? = null
    private var autoDir = 0f

    fun slideOf(id: String) = slides[id]?.value ?: 0f

    private val movable: List<String>
        get() = visible.filterNot { it in pinned }

    /** Count of leading pinned rows in the working order — drag floor. */
    private val floor: Int
        get() = order.indexOfFirst { it in movable }.let { if (it < 0) 0 else it.coerceAtLeast(0) }

    /**
     * With a single movable row there is nothing to swap with.
     */
    fun canGrab(id: String) = id in movable && movable.size > 1

    /** Grab the handle: enters sort mode (display = working order) and starts dragging the row. */
    fun begin(
        id: String,
        localY: Float,
    ) {
        if (!canGrab(id)) return
        // Each grab restarts from the displayed list, even when already in sort mode.
        order = visible
        startOrder = visible
        active = true
        dragging = id
        shift = 0f
        // Seeds the pointer's root position so the first dragBy has a baseline to diff against.
        lastRoot = localY + (rowY[id] ?: 0f)
        onGrab()
    }

    /** Enter sort mode without a row drag. */
    fun enterSort() {
        if (active) return
        order = visible
        startOrder = visible
        active = true
    }

    /** Pointer moved within the dragging row (local y, px). Every past-midpoint crossing
     *  swaps + counter-shifts instantly. */
    fun dragBy(
        id: String,
        localY: Float,
    ) {
        if (dragging != id) return
        val y = rowY[id] ?: return
        // The row is drawn offset by shift, so adding shift turns the local y into a root y.
        val root = y + localY + shift
        val prev = lastRoot
        lastRoot = root
        if (prev != null) shift += root - prev
        swapWhileDragging(id)
        autoScroll(id)
    }

    fun end(id: String) {
        if (dragging != id) return
        dragging = null
        shift = 0f
        lastRoot = null
        stopAuto()
        commit() // persist the working order
    }

    /** Leave sort mode: drop slides. */
    fun exit() {
        active = false
        dragging = null
        shift = 0f
        lastRoot = null
        stopAuto()
        slides.clear()
    }

    private fun stopAuto() {
        auto?.cancel()
        auto = null
        autoDir = 0f
    }

    /** Scrolls while the dragged row is near the viewport top/bottom. */
    private fun autoScroll(id: String) {
        val s = scroll ?: return
        val sc = scope ?: return
        val viewH = (viewBottom - viewTop).coerceAtLeast(1f)
        // Edge band of 16% of the viewport, e.g. 160 px for a 1000 px viewport.
        val margin = viewH * 0.16f
        val handleMid = (rowY[id] ?: return) + shift + heightOf(id) / 2f
        val dir =
            when {
                handleMid > viewBottom - margin -> 1f
                handleMid < viewTop + margin -> -1f
                else -> 0f
            }
        if (dir == 0f) {
            stopAuto()
            return
        }
        // Restarting here would cancel and relaunch the loop on every pointer move.
        if (auto?.isActive == true && autoDir == dir) return // keep the running loop
        autoDir = dir
        auto?.cancel()
        // 7% of the viewport per 24 ms tick, e.g. 70 px for 1000 px.
        val step = (dir * viewH * 0.07f).roundToInt()
        auto =
            sc.launch {
                while (isActive) {
                    val before = s.value
                    // Clamped at both ends, so moved is 0 there and no swap is attempted.
                    s.scrollTo((before + step).coerceIn(0, s.maxValue))
                    val moved = s.value - before
                    if (moved != 0) {
                        // Scrolling carries the content away from the finger, so shift grows by
                        // the same amount.
                        slotMoved(-moved.toFloat()) // scroll moves the slot under the finger
                        swapWhileDragging(id) // crossing rows during scroll must also swap
                    }
                    delay(24)
                }
            }
    }

    internal fun swapWhileDragging(id: String) {
        while (true) {
            val idx = order.indexOf(id)
            if (idx < 0) break
            val h = heightOf(id)
            // Loops so that one large move can cross several rows.
            if (shift >= 0 && idx < order.lastIndex) {
                val nh = heightOf(order[idx + 1])
                // Swaps past the midpoint, e.g. h=100, nh=60 gives 80 px. The slot moves by nh, so
                // a shift of 80 becomes 20.
                if (shift < (h + nh) / 2f) break
                order = order.swapped(idx, idx + 1)
                slotMoved(nh)
                // The neighbour now sits h above its old top and animates from +h back to 0.
                nudge(order[idx], h) // the swapped-past row glides into place
                onSwap()
            } else if (shift < 0 && idx > floor) {
                val ph = heightOf(order[idx - 1])
                if (-shift < (h + ph) / 2f) break
                order = order.swapped(idx, idx - 1)
                slotMoved(-ph)
                nudge(order[idx], -h)
                onSwap()
            } else break
        }
    }

    internal fun slotMoved(delta: Float) {
        shift -= delta
    }

    /** Slides a displaced row from its old offset back to its slot. */
    private fun nudge(
        id: String,
        from: Float,
    ) {
        // The dragged row follows shift and takes no slide.
        if (id == dragging) return
        val sc = scope ?: return
        val a = slides.getOrPut(id) { Animatable(0f) }
        sc.launch {
            // Adds to any offset still running, so a row displaced twice keeps its visual place.
            a.snapTo((a.value + from).coerceIn(-4000f, 4000f))
            a.animateTo(0f, tween(if (reduceMotion) 0 else 150, easing = easeOut))
        }
    }

    /**
     * A missing or zero height counts as 1 px, so swap thresholds never reach zero.
     */
    private fun heightOf(id: String) = heights[id].let { it ?: 0 }.toFloat().coerceAtLeast(1f)

    /** Persist at drop time: the working order's events take the positions those ids held in `all`. */
    private fun commit() {
        val working = order
        // Nothing is reported when the order is empty or unchanged.
        if (working.isEmpty() || working == startOrder) return
        val pinnedIds = working.toSet()
        // pinnedIds holds every working id, pinned or not. Example: all=[A,x,B,C], working=[C,A,B]
        // gives [C,x,A,B].
        val deque = ArrayDeque(working.mapNotNull { id -> all.firstOrNull { it.id == id } })
        val merged =
            all.mapNotNull { ev ->
                if (ev.id in pinnedIds) deque.removeFirstOrNull() else ev
            } + deque
        onReorder(merged.map { it.id })
    }
}
