/*
 * Builds the templates screen: a pinned header with the title and source switch, then a body laid
 * out as two panes or one depending on the window class. TemplatesScreen holds the shared state
 * and hands it down as values plus callbacks. That state is the market store and its collected
 * state, one scroll state per source, the official group filter and the access filter.
 * TemplateAside is the sidebar shown only in two-pane mode. TemplatePanel animates between
 * OfficialPanel, a grid of local templates with a floating apply bar in single-pane mode, and the
 * market tab body. The market store is created once per composition, opened whenever the tab is
 * not "official", and disposed when the screen leaves composition.
 */
package plan.jiyiho.cn.daymark.ui.screens

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import plan.jiyiho.cn.daymark.domain.Template
import plan.jiyiho.cn.daymark.domain.TemplateGroups
import plan.jiyiho.cn.daymark.domain.TemplateTabs
import plan.jiyiho.cn.daymark.ui.rememberWindowClass
import plan.jiyiho.cn.daymark.ui.twoPane
import plan.jiyiho.cn.daymark.ui.components.FieldLabel
import plan.jiyiho.cn.daymark.ui.components.GhostButton
import plan.jiyiho.cn.daymark.ui.components.Hairline
import plan.jiyiho.cn.daymark.ui.components.InkButton
import plan.jiyiho.cn.daymark.ui.components.PaneGroup
import plan.jiyiho.cn.daymark.ui.components.PaneItem
import plan.jiyiho.cn.daymark.ui.components.PinnedHeader
import plan.jiyiho.cn.daymark.ui.components.Segmented
import plan.jiyiho.cn.daymark.ui.components.TemplateBrowseBlock
import plan.jiyiho.cn.daymark.ui.market.AccessFilter
import plan.jiyiho.cn.daymark.ui.market.TemplateMarketStore
import plan.jiyiho.cn.daymark.ui.market.TemplateMarketTabBody
import plan.jiyiho.cn.daymark.ui.market.TemplateMarketUiState
import plan.jiyiho.cn.daymark.ui.theme.DaymarkFonts
import plan.jiyiho.cn.daymark.ui.theme.LocalDaymark

/**
 * Fixed width of the two-pane sidebar; the content area beside it takes whatever width remains
 * through weight(1f).
 */
private val TEMPLATE_ASIDE_WIDTH = 330.dp

/**
 * Entry composable for the screen; tab, the selection and every navigation action come from the
 * caller, and only the filters, scroll positions and market store live here.
 */
@Composable
fun TemplatesScreen(
    templates: List<Template>,
    selectedId: String?,
    onSelect: (String) -> Unit,
    onApply: (String) -> Unit,
    onOpenMarketDetail: (Long) -> Unit,
    onOpenMarketPublish: () -> Unit,
    onOpenMarketMine: () -> Unit,
    onOpenLogin: () -> Unit,
    tab: String,
    onTabChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    itemModifier: @Composable (templateId: Long) -> Modifier = { Modifier },
) {
    // Theme tokens supply the colors used for the title, the count text and the vertical divider.
    val tokens = LocalDaymark.current
    // The context is needed only to construct the market store below.
    val ctx = LocalContext.current
    // 市场分区的状态由这里持有，离开页面时释放
    val marketStore = remember { TemplateMarketStore(ctx) }
    // Collecting the store's state makes the screen recompose on each emission; countText,
    // signedIn and the market group selection are all read from this value.
    val marketState by marketStore.state.collectAsState()
    // Keyed on Unit, so the store survives tab switches and window-class changes, and dispose runs
    // once, when the screen leaves composition.
    DisposableEffect(Unit) { onDispose { marketStore.dispose() } }
    // 非官方分区时按 tab 打开市场数据
    LaunchedEffect(tab) { if (tab != "official") marketStore.open(tab) }
    // 内容区底部要避让导航条
    val navBottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    // 内容区两种模式各一份滚动态，避免分区间互相带动
    val officialScroll = androidx.compose.foundation.rememberScrollState()
    // PinnedHeader is given whichever of the two states belongs to the visible tab.
    val marketScroll = androidx.compose.foundation.rememberScrollState()
    // This one flag decides both what the header contains and which body layout is built below.
    val twoPane = rememberWindowClass().twoPane
    // 官方分区的分组筛选由这里持住并下放；用 rememberSaveable 保留选择
    var group by rememberSaveable { mutableStateOf("all") }
    // 「怎么拿到」筛选由这里持住并下放，切换来源时重置
    var accessFilter by remember(tab) { mutableStateOf(AccessFilter.ALL) }
    // Null when nothing is selected or selectedId matches no template. In countText, the reading
    // message appears only while loading with an empty list, so a reload over 20 existing items
    // still shows 已加载 20 套.
    val selectedName = templates.firstOrNull { it.id == selectedId }?.name
    // 计数信息：只在宽屏时贴在标题行右侧
    val countText = when (tab) {
        "official" -> "共 ${templates.size} 套 · 一页看全"
        else -> if (marketState.loading && marketState.items.isEmpty()) {
            "正在读取…"
        } else {
            "已加载 ${marketState.items.size} 套"
        }
    }

    // The header sits first and the body takes the remaining height through weight(1f), so the
    // header does not scroll with the content.
    Column(modifier.fillMaxSize()) {
        // The scroll state passed here switches together with the tab, so the header follows the
        // list that is actually on screen.
        PinnedHeader(
            scrollState = if (tab == "official") officialScroll else marketScroll,
            actions = {
                Row(verticalAlignment = Alignment.Bottom) {
                    // Title text and, in two-pane mode, the count share a bottom-aligned row so
                    // their baselines line up.
                    Text(
                        "模板",
                        color = tokens.ink0,
                        fontSize = 22.sp,
                        fontFamily = DaymarkFonts.display,
                        letterSpacing = 2.sp,
                    )
                    // 宽屏：计数贴在标题行右侧
                    if (twoPane) {
                        // Spacer with its explicit package, separating the title from the count.
                        androidx.compose.foundation.layout.Spacer(Modifier.width(14.dp))
                        Text(
                            countText,
                            color = tokens.ink2,
                            fontSize = 11.5.sp,
                            letterSpacing = 0.4.sp,
                            modifier = Modifier.padding(bottom = 3.dp),
                        )
                    }
                }
                // 窄屏才把来源切换放进标题区；宽屏在侧栏顶（见 TemplateAside）
                if (!twoPane) {
                    // The option keys "official" and "market" must stay identical to the literals
                    // compared elsewhere in this file, or no branch will recognise the selected
                    // tab.
                    Segmented(
                        options = listOf(
                            "official" to TemplateTabs.label("official"),
                            "market" to TemplateTabs.label("market"),
                        ),
                        selected = tab,
                        onSelect = onTabChange,
                        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    )
                }
            },
        )
        // Two panes give sidebar plus content; one pane gives content only, with the source switch
        // already placed in the header above.
        if (twoPane) {
            // 两栏：侧栏管来源、分组、筛选与操作，右侧只陈列
            Row(Modifier.weight(1f).fillMaxWidth()) {
                // The sidebar's apply action does nothing while selectedId is null, and its
                // publish action sends the user to login first when the market reports no
                // signed-in user.
                TemplateAside(
                    tab = tab,
                    onTabChange = onTabChange,
                    templates = templates,
                    selectedId = selectedId,
                    groupFilter = group,
                    onGroupFilterChange = { group = it },
                    marketGroup = marketState.group,
                    onMarketGroupChange = { marketStore.selectGroup(it) },
                    accessFilter = accessFilter,
                    onAccessFilterChange = { accessFilter = it },
                    signedIn = marketState.signedIn,
                    selectedName = selectedName,
                    onApply = { selectedId?.let(onApply) },
                    onPublish = {
                        if (marketState.signedIn) onOpenMarketPublish() else onOpenLogin()
                    },
                    onOpenMine = onOpenMarketMine,
                    modifier = Modifier
                        .width(TEMPLATE_ASIDE_WIDTH)
                        .fillMaxHeight()
                        .padding(start = 22.dp, end = 18.dp),
                )
                // 纵向分割线
                Box(Modifier.width(1.dp).fillMaxHeight().background(tokens.line))
                // The content box takes all width left after the sidebar and the 1dp divider.
                Box(Modifier.weight(1f).fillMaxHeight().padding(start = 22.dp, end = 26.dp)) {
                    // Passing twoPane = true gives three grid columns, hides the in-grid filter
                    // chips and embeds the market body without its own sidebar-style controls.
                    TemplatePanel(
                        tab = tab,
                        templates = templates,
                        selectedId = selectedId,
                        onSelect = onSelect,
                        onApply = { selectedId?.let(onApply) },
                        officialScroll = officialScroll,
                        marketScroll = marketScroll,
                        navBottom = navBottom,
                        marketStore = marketStore,
                        marketState = marketState,
                        onOpenMarketDetail = onOpenMarketDetail,
                        onOpenMarketPublish = onOpenMarketPublish,
                        onOpenMarketMine = onOpenMarketMine,
                        onOpenLogin = onOpenLogin,
                        twoPane = true,
                        group = group,
                        onGroupChange = { group = it },
                        accessFilter = accessFilter,
                        onAccessFilterChange = { accessFilter = it },
                        itemModifier = itemModifier,
                    )
                }
            }
        } else {
            // 单栏：内容占满主体，「用这套记录」浮在底部（见 OfficialPanel）
            Box(Modifier.weight(1f).fillMaxWidth()) {
                // Same panel with twoPane = false, so the official grid uses two columns, shows
                // its own chips and overlays the floating apply bar.
                TemplatePanel(
                    tab = tab,
                    templates = templates,
                    selectedId = selectedId,
                    onSelect = onSelect,
                    onApply = { selectedId?.let(onApply) },
                    officialScroll = officialScroll,
                    marketScroll = marketScroll,
                    navBottom = navBottom,
                    marketStore = marketStore,
                    marketState = marketState,
                    onOpenMarketDetail = onOpenMarketDetail,
                    onOpenMarketPublish = onOpenMarketPublish,
                    onOpenMarketMine = onOpenMarketMine,
                    onOpenLogin = onOpenLogin,
                    twoPane = false,
                    group = group,
                    onGroupChange = { group = it },
                    accessFilter = accessFilter,
                    onAccessFilterChange = { accessFilter = it },
                    itemModifier = itemModifier,
                )
            }
        }
    }
}

/**
 * 内容面板：两栏时嵌进右区，单栏时占满主体；按来源切换两套内容，换 tab 时整块纵向滑入。
 */
@Composable
private fun TemplatePanel(
    tab: String,
    templates: List<Template>,
    selectedId: String?,
    onSelect: (String) -> Unit,
    onApply: () -> Unit,
    officialScroll: androidx.compose.foundation.ScrollState,
    marketScroll: androidx.compose.foundation.ScrollState,
    navBottom: Dp,
    marketStore: TemplateMarketStore,
    marketState: TemplateMarketUiState,
    onOpenMarketDetail: (Long) -> Unit,
    onOpenMarketPublish: () -> Unit,
    onOpenMarketMine: () -> Unit,
    onOpenLogin: () -> Unit,
    twoPane: Boolean,
    group: String,
    onGroupChange: (String) -> Unit,
    accessFilter: AccessFilter,
    onAccessFilterChange: (AccessFilter) -> Unit,
    itemModifier: @Composable (templateId: Long) -> Modifier,
) {
    // 换 tab 时内容纵向错位 12dp，进慢出快
    val slidePx = with(LocalDensity.current) { 12.dp.roundToPx() }
    // Keyed on the tab string. The incoming content rises from slidePx below over 210 ms while the
    // old one moves up half that distance and fades out in 120 ms, before its 150 ms slide ends.
    // At density 2.0, slidePx is 24 px and the exit offset is -12 px.
    AnimatedContent(
        targetState = tab,
        label = "templateTab",
        transitionSpec = {
            (slideInVertically(tween(210)) { slidePx } + fadeIn(tween(210))) togetherWith
                (slideOutVertically(tween(150)) { -slidePx / 2 } + fadeOut(tween(120)))
        },
    ) { current ->
        if (current == "official") {
            // The official grid reads group from the saveable state in TemplatesScreen, so a
            // chosen group survives leaving and returning to this tab.
            OfficialPanel(
                templates = templates,
                selectedId = selectedId,
                onSelect = onSelect,
                onApply = onApply,
                scrollState = officialScroll,
                navBottom = navBottom,
                twoPane = twoPane,
                group = group,
                onGroupChange = onGroupChange,
            )
        } else {
            // The access filter is reset by remember(tab) in TemplatesScreen, so every switch of
            // source starts the market list from AccessFilter.ALL.
            TemplateMarketTabBody(
                store = marketStore,
                state = marketState,
                scroll = marketScroll,
                onOpenDetail = onOpenMarketDetail,
                onOpenPublish = onOpenMarketPublish,
                onOpenMine = onOpenMarketMine,
                onOpenLogin = onOpenLogin,
                modifier = Modifier.fillMaxSize(),
                embedded = twoPane,
                filter = accessFilter,
                onFilterChange = onAccessFilterChange,
                itemModifier = itemModifier,
            )
        }
    }
}

/** 「模板库」分区：模板网格，单栏时底部浮出应用条。 */
@Composable
private fun OfficialPanel(
    templates: List<Template>,
    selectedId: String?,
    onSelect: (String) -> Unit,
    onApply: () -> Unit,
    scrollState: androidx.compose.foundation.ScrollState,
    navBottom: Dp,
    twoPane: Boolean,
    group: String,
    onGroupChange: (String) -> Unit,
) {
    // A Box lets the apply bar float over the grid instead of taking layout space below it.
    Box(Modifier.fillMaxSize()) {
        // The group goes in as initialGroup, and each change is reported through onGroupSelect
        // back to the state in TemplatesScreen, which the sidebar also reads and writes.
        TemplateBrowseBlock(
            templates = templates,
            selectedId = selectedId,
            onSelect = onSelect,
            gridState = scrollState,
            // 两栏：分组与计数在侧栏
            gridPadding = if (twoPane) {
                // In two panes nothing floats over the grid, so only small top and bottom margins
                // are needed.
                PaddingValues(top = 16.dp, bottom = 30.dp)
            } else {
                // 底部留出应用条与导航条的空间
                PaddingValues(
                    start = 20.dp, end = 20.dp,
                    bottom = 150.dp + navBottom,
                )
            },
            initialGroup = group,
            onGroupSelect = onGroupChange,
            showFilterChips = !twoPane,
            // 两栏时三列，单栏两列
            columns = if (twoPane) 3 else 2,
        )

        // In two panes the sidebar carries the apply button instead, so the floating bar would
        // duplicate it.
        if (!twoPane) {
            // 应用条：选中后才出现，浮在导航条上方
            ApplyBar(
                visible = selectedId != null,
                modifier = Modifier.align(Alignment.BottomCenter),
                bottomPadding = navBottom + 90.dp,
                onClick = onApply,
            )
        }
    }
}

/**
 * Floating apply button that animates in and out with visibility rather than being added and
 * removed abruptly.
 */
@Composable
private fun ApplyBar(
    visible: Boolean,
    bottomPadding: Dp,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // Padding sits outside AnimatedVisibility, so only the button moves. The slide offset is a
    // third of the content height, so a 42dp button enters from about 14dp lower.
    AnimatedVisibility(
        visible = visible,
        modifier = modifier.padding(bottom = bottomPadding),
        enter = fadeIn(tween(180)) + slideInVertically(tween(220)) { it / 3 },
        exit = fadeOut(tween(140)) + slideOutVertically(tween(160)) { it / 3 },
    ) {
        // Placed at navBottom + 90dp, the 42dp button's top sits 132dp above the screen bottom,
        // inside the grid's 150dp + navBottom padding, so the last grid row can scroll clear of
        // it.
        InkButton(
            text = "用这套记录",
            onClick = onClick,
            modifier = Modifier.height(42.dp),
        )
    }
}

/**
 * 两栏时的左侧栏：来源切换、分组与筛选；官方分区底部显示当前选择与「用这套记录」。
 */
@Composable
private fun TemplateAside(
    tab: String,
    onTabChange: (String) -> Unit,
    templates: List<Template>,
    selectedId: String?,
    groupFilter: String,
    onGroupFilterChange: (String) -> Unit,
    marketGroup: String,
    onMarketGroupChange: (String) -> Unit,
    accessFilter: AccessFilter,
    onAccessFilterChange: (AccessFilter) -> Unit,
    signedIn: Boolean,
    selectedName: String?,
    onApply: () -> Unit,
    onPublish: () -> Unit,
    onOpenMine: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Color tokens for the selection label, which is dimmer when nothing is chosen.
    val tokens = LocalDaymark.current
    // Computed once so the scrolling top part and the pinned bottom part branch on the same value.
    val official = tab == "official"
    // The scrollable part takes weight(1f), leaving the bottom block always visible at the
    // sidebar's foot.
    Column(modifier.fillMaxHeight()) {
        // 上半可滚动；官方分区时底部贴着当前选择与主操作
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(top = 16.dp),
        ) {
            // 来源切换在侧栏顶
            Segmented(
                options = listOf(
                    "official" to TemplateTabs.label("official"),
                    "market" to TemplateTabs.label("market"),
                ),
                selected = tab,
                onSelect = onTabChange,
                modifier = Modifier.fillMaxWidth(),
            )
            // The official branch shows only the group list; the market branch shows actions, the
            // access filter and its own group list.
            if (official) {
                androidx.compose.foundation.layout.Spacer(Modifier.height(20.dp))
                FieldLabel("分组")
                // Counts come from the full template list. "all" shows templates.size, and each
                // group shows how many templates carry that key, so templates whose group is not
                // in TemplateGroups.order are counted only under "all".
                PaneGroup(
                    items = listOf(
                        PaneItem("all", "全部", templates.size),
                    ) + TemplateGroups.order.map { key ->
                        PaneItem(key, TemplateGroups.label(key), templates.count { it.group == key })
                    },
                    selected = groupFilter,
                    onSelect = onGroupFilterChange,
                )
            } else {
                // Market actions sit closer to the switch than the official group label does.
                androidx.compose.foundation.layout.Spacer(Modifier.height(16.dp))
                // 发布 · 我的作品
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The publish button always shows, and onPublish decides between publishing
                    // and logging in.
                    InkButton(
                        text = "发布模板",
                        onClick = onPublish,
                        modifier = Modifier.weight(1f),
                        height = 40.dp,
                    )
                    // 未登录时不显示「我的作品」
                    if (signedIn) {
                        // Fixed-width secondary button next to the weighted publish button, so
                        // publish shrinks to make room for it.
                        GhostButton(
                            text = "我的作品",
                            onClick = onOpenMine,
                            height = 40.dp,
                        )
                    }
                }
                androidx.compose.foundation.layout.Spacer(Modifier.height(20.dp))
                // Label for the filter on how a template can be obtained.
                FieldLabel("怎么拿到")
                // Enum names serve as the item keys and valueOf turns them back, and because the
                // keys come from entries, every selectable key maps to a constant.
                PaneGroup(
                    items = AccessFilter.entries.map { PaneItem(it.name, it.label) },
                    selected = accessFilter.name,
                    onSelect = { key -> onAccessFilterChange(AccessFilter.valueOf(key)) },
                )
                androidx.compose.foundation.layout.Spacer(Modifier.height(20.dp))
                FieldLabel("分组")
                // The market uses an empty key for "全部", unlike the official list's "all". Its
                // selection lives in the store through selectGroup rather than in local state, and
                // no per-group counts are shown.
                PaneGroup(
                    items = listOf(PaneItem("", "全部")) + TemplateGroups.order.map { key ->
                        PaneItem(key, TemplateGroups.label(key))
                    },
                    selected = marketGroup,
                    onSelect = onMarketGroupChange,
                )
            }
        }
        // 底端：当前选择与应用按钮
        if (official) {
            // Bottom block outside the scroll area, shown only for the official source.
            Column(Modifier.fillMaxWidth()) {
                Hairline()
                // Shows the selected template's name or a placeholder, so the user sees what the
                // apply button will act on.
                Text(
                    "当前 · ${selectedName ?: "还没选"}",
                    color = if (selectedName == null) tokens.ink3 else tokens.ink2,
                    fontSize = 11.5.sp,
                    letterSpacing = 0.4.sp,
                    modifier = Modifier.padding(top = 12.dp),
                )
                // 选中后才可「用这套记录」
                InkButton(
                    text = "用这套记录",
                    onClick = onApply,
                    enabled = selectedId != null,
                    modifier = Modifier.fillMaxWidth().padding(top = 10.dp, bottom = 16.dp),
                    height = 42.dp,
                )
            }
        }
    }
}
