package plan.jiyiho.cn.daymark.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

// Clears the report target after a short delay, unless another target was set meanwhile.
internal suspend fun clearReportTarget(
    target: Pair<String, Long>,
    reportTarget: MutableState<Pair<String, Long>?>
) {
    delay(950)
    // Pair equality compares both values, so a newer target with the same String survives.
    if (reportTarget.value == target) {
        reportTarget.value = null
    }
}
