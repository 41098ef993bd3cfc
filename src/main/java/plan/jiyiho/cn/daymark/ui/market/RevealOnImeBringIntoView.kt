/*
 * Suspends until the given requester has asked its attached content to be scrolled into view,
 * behind the experimental foundation opt-in.
 */
package plan.jiyiho.cn.daymark.ui.market

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.relocation.BringIntoViewRequester

@OptIn(ExperimentalFoundationApi::class)
internal suspend fun revealOnImeBringIntoView(
  requester: BringIntoViewRequester,
) {
  requester.bringIntoView()
}
