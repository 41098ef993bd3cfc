package plan.jiyiho.cn.daymark.ui

import kotlinx.coroutines.delay

/**
 * Loops forever and ends only when the calling coroutine is cancelled.
 */
suspend fun runLiveSync(viewModel: DaymarkViewModel) {
    var start = System.currentTimeMillis()
    var connected = viewModel.liveSync(25000)
    while (true) {
        val elapsed = System.currentTimeMillis() - start
        // A sync that failed quickly waits longer before the next attempt
        delay(if (!connected && elapsed < 1000L) 1200L else 120L)
        // Reset right before liveSync so elapsed measures only that call, not the delay.
        start = System.currentTimeMillis()
        connected = viewModel.liveSync(25000)
    }
}
