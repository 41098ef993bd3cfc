/*
 * Asks for more users once an emitted index comes within three of the list's end.
 */
package plan.jiyiho.cn.daymark.ui.screens

import kotlinx.coroutines.flow.FlowCollector
import plan.jiyiho.cn.daymark.ui.RelationsState

internal class RelationsLoadMoreCollector(
    private val state: RelationsState,
    private val onLoadMore: () -> Unit,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // For 20 users, indexes from 17 call onLoadMore, but only while nextBefore is non-blank
        // and no load is running.
        if (value >= state.users.size - 3 && state.nextBefore.isNotBlank() && !state.loadingMore) {
            onLoadMore()
        }
    }
}
