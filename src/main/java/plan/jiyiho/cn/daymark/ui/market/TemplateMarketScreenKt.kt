package plan.jiyiho.cn.daymark.ui.market

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import plan.jiyiho.cn.daymark.ui.components.EmptyState
import plan.jiyiho.cn.daymark.ui.components.GhostButton

// Draws the market body, choosing between the filter chips, the publish row, the skeleton,
// the empty states and the template grid.
@Composable
private fun MarketBody(
    store: TemplateMarketStore,
    state: TemplateMarketUiState,
    showPublish: Boolean,
    embedded: Boolean,
    filter: AccessFilter,
    onFilterChange: (AccessFilter) -> Unit,
    onTemplateClick: (Long) -> Unit,
    onSignedInAction: () -> Unit,
    onManage: () -> Unit,
    onSignedOutAction: () -> Unit,
    templateModifier: @Composable (Long) -> Modifier
) {
    if (!embedded && state.tab == "market") {
        // Filtering is client-side on the loaded items; shown only on the full market page.
        AccessFilterChips(
            filter = filter,
            onFilterChange = onFilterChange,
            modifier = Modifier.padding(0.dp, 0.dp, 0.dp, 10.dp),
        )
    }
    if (showPublish && !embedded && state.tab == "market") {
        // Keyed on state so the click reads the current signedIn value.
        val onPublishClick = remember(state, onSignedInAction, onSignedOutAction) {
            {
                if (state.signedIn) {
                    onSignedInAction()
                } else {
                    onSignedOutAction()
                }
                Unit
            }
        }
        PublishRow(signedIn = state.signedIn, onClick = onPublishClick, onManage = onManage)
    }
    val list = state.items
    val shown = remember(list, filter) { if (filter == AccessFilter.ALL) list else list.filter { filter.matches(it) } }
    // The skeleton appears only before anything has loaded; a reload with items already present
    // keeps the current list on screen.
    if (state.loading && state.items.isEmpty()) {
        MarketSkeleton()
    } else if (state.items.isEmpty() && state.error != null) {
        EmptyState(state.error, actionLabel = "重试", onAction = store::refresh)
    } else if (state.items.isEmpty()) {
        if (state.tab == "member") MemberEmpty()
        else {
            val text = if (state.group.isEmpty()) "还没有模板" else "这个分组还没有模板"
            EmptyState(text, actionLabel = "刷新", onAction = store::refresh)
        }
    } else if (shown.isEmpty()) {
        EmptyState("这一类还没有模板")
    } else {
        MarketTemplateGrid(templates = shown, onTemplateClick = onTemplateClick, modifier = templateModifier)
        // More pages extend the unfiltered list; a filtered view may gain no visible cards from
        // one page.
        if (state.hasMore) {
            Box(modifier = Modifier.fillMaxWidth().padding(top = 12.dp), contentAlignment = Alignment.Center) {
                GhostButton("加载更多", store::loadMore, loading = state.loadingMore)
            }
        }
    }
}
