package plan.jiyiho.cn.daymark.ui.screens

import androidx.compose.foundation.relocation.BringIntoViewRequester

/**
 * Suspends until the scroll finishes, so call it from a coroutine.
 */
private suspend fun bringAuthFieldIntoView(
    scrollTo: BringIntoViewRequester,
) {
    scrollTo.bringIntoView()
}
