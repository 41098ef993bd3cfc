/*
 * Suspends while the requester scrolls its attached element into view; opt-in is needed because
 * this foundation API is experimental.
 */
package plan.jiyiho.cn.daymark.ui.screens

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.relocation.BringIntoViewRequester

@OptIn(ExperimentalFoundationApi::class)
internal suspend fun bringAuthFieldIntoView(
    scrollTo: BringIntoViewRequester,
) {
    scrollTo.bringIntoView()
}
