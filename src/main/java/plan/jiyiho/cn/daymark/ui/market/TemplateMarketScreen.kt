package plan.jiyiho.cn.daymark.ui.market

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import plan.jiyiho.cn.daymark.ui.components.TemplateFilterChips
import plan.jiyiho.cn.daymark.ui.theme.LocalDaymark

/**
 * Market tab body: optional group chips above a scrolling market list.
 */
@Composable
fun TemplateMarketTabBody(
    store: TemplateMarketStore,
    state: TemplateMarketUiState,
    scroll: ScrollState,
    onOpenDetail: (Long) -> Unit,
    onOpenPublish: () -> Unit,
    onOpenMine: () -> Unit,
    onOpenLogin: () -> Unit,
    modifier: Modifier = Modifier,
    showTabs: Boolean = true,
    embedded: Boolean = false,
    filter: AccessFilter = AccessFilter.ALL,
    onFilterChange: (AccessFilter) -> Unit = {},
    itemModifier: @Composable (Long) -> Modifier = { Modifier },
) {
    val colors = LocalDaymark.current
    // When not embedded the tab keeps its own filter, reset whenever the tab changes.
    val localFilter = remember(state.tab) { mutableStateOf(AccessFilter.ALL) }
    // When embedded, the caller owns the filter and the local one is ignored.
    val activeFilter = if (embedded) filter else localFilter.value
    // Remembering against localFilter keeps one setter per tab's state, so a tab change yields a
    // setter for the fresh state.
    val activeFilterChange: (AccessFilter) -> Unit =
        if (embedded) onFilterChange else remember(localFilter) { { selected -> localFilter.value = selected } }

    Column(modifier.fillMaxSize().background(colors.paper0)) {
        // Chips show only when not embedded, and on the "member" tab only once it has items.
        if (!embedded && (state.tab != "member" || state.items.isNotEmpty())) {
            TemplateFilterChips(
                state.group,
                store::selectGroup,
                Modifier.fillMaxWidth().padding(start = 20.dp, top = 12.dp, end = 20.dp, bottom = 12.dp),
                "",
            )
        }
        // weight(1f) gives the scrolling area whatever height the chips leave, and embedded mode
        // drops the horizontal padding.
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(scroll)
                .padding(
                    start = if (embedded) 0.dp else 20.dp,
                    top = 2.dp,
                    end = if (embedded) 0.dp else 20.dp,
                    bottom = 40.dp,
                )
        ) {
            MarketBody(
                store,
                state,
                showTabs,
                embedded,
                activeFilter,
                activeFilterChange,
                onOpenDetail,
                onOpenPublish,
                onOpenMine,
                onOpenLogin,
                itemModifier,
            )
        }
    }
}
