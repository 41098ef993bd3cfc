package plan.jiyiho.cn.daymark.ui.screens

import androidx.compose.foundation.lazy.LazyListItemInfo
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlin.math.abs

// Emits the value of the item closest to centerPx (its index minus one), if it lies within range.
private class NearestItemFlow(
    private val upstream: Flow<List<LazyListItemInfo>>,
    private val centerPx: Float,
    private val range: IntRange,
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect { info ->
            val nearest = info.minByOrNull { item ->
                val itemCenter = item.offset + item.size / 2f
                // Distance from the item's center to centerPx, e.g. offset 100 and size 40 give
                // center 120.
                abs(itemCenter - centerPx)
            }
            // Index 5 gives value 4, and index 0 gives -1.
            val idx = nearest?.index?.minus(1)
            // An empty list or a value outside range emits nothing.
            if (idx != null && idx in range) collector.emit(idx)
        }
    }
}
