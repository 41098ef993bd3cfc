/*
 * Renders the template market tab, with group and access filters, a sort and refresh row, an
 * optional publish row and a grid of template cards, all driven by a TemplateMarketUiState. User
 * actions go back to TemplateMarketStore through selectGroup, selectSort, refresh and loadMore,
 * while navigation goes out through the caller's callbacks. TemplateMarketTabBody owns the layout
 * and the scrolling, and it decides whether the access filter is local state or supplied by an
 * embedding caller. MarketBody then picks one of skeleton, error, empty, filtered-empty or grid.
 * Each card converts its MarketTemplate with TemplateCatalog.fromServer for the preview art and
 * derives its owned or cooldown chip by comparing the access state against one shared `now`.
 */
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
import androidx.compose.foundation.layout.Box
import androidx.compose.ui.Alignment
import plan.jiyiho.cn.daymark.ui.components.CircleIconButton
import plan.jiyiho.cn.daymark.ui.components.EmptyState
import plan.jiyiho.cn.daymark.ui.components.GhostButton
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import plan.jiyiho.cn.daymark.ui.components.pressable
import plan.jiyiho.cn.daymark.ui.theme.DaymarkColors
import plan.jiyiho.cn.daymark.ui.theme.localDaymark
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import plan.jiyiho.cn.daymark.ui.icons.DaymarkIcons
import plan.jiyiho.cn.daymark.ui.rememberSoftTick
import androidx.compose.foundation.layout.BoxWithConstraints
import plan.jiyiho.cn.daymark.domain.MarketTemplate
import plan.jiyiho.cn.daymark.ui.rememberNow
import androidx.compose.ui.text.style.TextOverflow
import plan.jiyiho.cn.daymark.data.TemplateCatalog
import plan.jiyiho.cn.daymark.domain.TemplateAccessStates
import plan.jiyiho.cn.daymark.domain.TemplateTagIcon
import plan.jiyiho.cn.daymark.domain.TemplateTagSpec
import plan.jiyiho.cn.daymark.domain.TemplateTagStyle
import plan.jiyiho.cn.daymark.domain.cardTagSpec
import plan.jiyiho.cn.daymark.ui.components.TemplateArt
import plan.jiyiho.cn.daymark.ui.components.TemplateLayout
import plan.jiyiho.cn.daymark.ui.components.TemplatePreviewSample
import plan.jiyiho.cn.daymark.ui.components.templateTone
import plan.jiyiho.cn.daymark.ui.theme.DaymarkFonts
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle

/**
 * In embedded mode the group chips and access chips are hidden, the horizontal padding drops to
 * zero, and the caller's `filter`/`onFilterChange` replace the local filter state. `showTabs` is
 * passed to MarketBody as `showPublish`, so it only controls the publish row.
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
    // The local holder is still created when embedded but is never read, so the caller's value
    // alone decides the filter.
    val activeFilter = if (embedded) filter else localFilter.value
    // Remembering on the holder keeps the same lambda instance until a tab change creates a new
    // holder.
    val activeFilterChange: (AccessFilter) -> Unit =
        if (embedded) onFilterChange else remember(localFilter) { { selected -> localFilter.value = selected } }

    Column(modifier.fillMaxSize().background(colors.paper0)) {
        // On the member tab the group chips disappear while it has no items, so MemberEmpty stands
        // alone. On every other tab they show whenever the body is not embedded.
        if (!embedded && (state.tab != "member" || state.items.isNotEmpty())) {
            TemplateFilterChips(
                state.group,
                store::selectGroup,
                Modifier.fillMaxWidth().padding(start = 20.dp, top = 12.dp, end = 20.dp, bottom = 12.dp),
                "",
            )
        }
        // weight(1f) gives the scrolling column whatever height the chips leave. The scroll
        // position lives in the caller's ScrollState, so it persists for as long as the caller
        // keeps that state.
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
            // Callbacks are renamed on the way in: onOpenPublish becomes onSignedInAction,
            // onOpenMine becomes onManage and onOpenLogin becomes onSignedOutAction.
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
            selected = filter,
            onSelect = onFilterChange,
            modifier = Modifier.padding(0.dp, 0.dp, 0.dp, 10.dp),
        )
    }
    if (state.tab == "market") {
        // Sort (newest / hottest) reloads the first page in the new order; the button refreshes it.
        Row(Modifier.fillMaxWidth().padding(bottom = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) {
                // Each pair maps a store sort constant to its label, and the entry equal to
                // `state.sort` is the highlighted one.
                ChoiceChips(listOf(TemplateMarketStore.SORT_NEW to "最新", TemplateMarketStore.SORT_HOT to "最热"), state.sort, store::selectSort)
            }
            // The refresh button is disabled while `state.loading` is true, so a second first-page
            // load cannot start from here during one.
            CircleIconButton(DaymarkIcons.refresh, "刷新", store::refresh, enabled = !state.loading)
        }
    }
    // The publish row needs all three conditions: showPublish, not embedded, and the market tab.
    if (showPublish && !embedded && state.tab == "market") {
        // Because the lambda is keyed on the whole state, it is rebuilt on every state change, so
        // `signedIn` is never stale when the row is tapped. Signed-in users go to publishing and
        // signed-out users go to login.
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
        // The "my works" link is shown only to signed-in users.
        PublishRow(showMyWorks = state.signedIn, onPublish = onPublishClick, onMyWorks = onManage)
    }
    val list = state.items
    // The filtered list is recomputed only when the item list or the filter changes. ALL skips
    // filtering and reuses the list as is.
    val shown = remember(list, filter) { if (filter == AccessFilter.ALL) list else list.filter { filter.matches(it) } }
    // The branch order matters. The skeleton shows only when nothing is loaded yet, so refreshing
    // with items keeps the grid visible. An error shows only with an empty list. For example,
    // items empty, loading false and error set gives the retry state, while items present with a
    // filter that removes them all gives the filtered-empty text with no action.
    if (state.loading && state.items.isEmpty()) {
        MarketSkeleton()
    } else if (state.items.isEmpty() && state.error != null) {
        EmptyState(state.error, actionLabel = "重试", onAction = store::refresh)
    } else if (state.items.isEmpty()) {
        if (state.tab == "member") MemberEmpty()
        else {
            // An empty group string gets the general "no templates" text, and any selected group
            // gets the group-specific one.
            val text = if (state.group.isEmpty()) "还没有模板" else "这个分组还没有模板"
            EmptyState(text, actionLabel = "刷新", onAction = store::refresh)
        }
    } else if (shown.isEmpty()) {
        EmptyState("这一类还没有模板")
    } else {
        MarketTemplateGrid(items = shown, onOpenDetail = onTemplateClick, itemModifier = templateModifier)
        // The load-more button sits under the grid only while `hasMore`. Newly loaded pages pass
        // through the same client-side filter.
        if (state.hasMore) {
            Box(modifier = Modifier.fillMaxWidth().padding(top = 12.dp), contentAlignment = Alignment.Center) {
                GhostButton("加载更多", store::loadMore, loading = state.loadingMore)
            }
        }
    }
}

/**
 * Draws one pill per AccessFilter entry, in declaration order, inside a horizontally scrollable
 * row.
 */
@Composable
private fun AccessFilterChips(
    selected: AccessFilter,
    onSelect: (AccessFilter) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors: DaymarkColors = localDaymark.current
    Row(
        modifier = modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        AccessFilter.entries.forEach { option ->
            val active = option == selected
            // Each interaction source is remembered by its position in the loop, so the sources
            // stay matched to their chips only while the entry order is fixed.
            val interaction = remember { MutableInteractionSource() }
            // The 44dp box gives a taller touch target than the visible pill, and pressing scales
            // it to 0.94.
            Box(
                modifier = Modifier
                    .height(44.dp)
                    .pressable(interaction, 0.94f) {
                        // 已选中的项再次点击不触发回调
                        if (!active) onSelect(option)
                    },
                contentAlignment = Alignment.Center,
            ) {
                // The active pill inverts its colours (dark fill, light text) and hides its border
                // by making it transparent.
                Row(
                    modifier = Modifier
                        .clip(CircleShape)
                        .background(if (active) colors.ink0 else colors.paper1)
                        .border(1.dp, if (active) Color.Transparent else colors.line, CircleShape)
                        .padding(horizontal = 14.dp, vertical = 7.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = option.label,
                        color = if (active) colors.paper1 else colors.ink1,
                        fontSize = 12.sp,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}

@Composable
private fun PublishRow(showMyWorks: Boolean, onPublish: () -> Unit, onMyWorks: () -> Unit) {
    val colors = LocalDaymark.current
    val softTickPublish = rememberSoftTick()
    val softTickMyWorks = rememberSoftTick()
    val publishSource = remember { MutableInteractionSource() }
    val myWorksSource = remember { MutableInteractionSource() }
    val shape = RoundedCornerShape(14.dp)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 12.dp)
            .clip(shape)
            .background(colors.paper1)
            .border(1.dp, colors.lineStrong, shape)
            .heightIn(min = 44.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) lets the publish half take all the width the "my works" half does not use,
        // including the full row when that half is hidden.
        Row(
            modifier =
                Modifier
                    .weight(1f)
                    .pressable(publishSource, 0.98f, onClick = {
                        softTickPublish()
                        onPublish()
                    })
                    .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                DaymarkIcons.plus,
                null,
                modifier = Modifier.size(15.dp),
                tint = colors.accent,
            )
            Spacer(Modifier.width(8.dp))
            Text("免费发布模板", color = colors.ink0, fontSize = 12.5.sp)
        }
        if (showMyWorks) {
            // The 1dp divider is drawn only when a second half exists to separate.
            Box(
                modifier =
                    Modifier
                        .width(1.dp)
                        .height(16.dp)
                        .background(colors.line),
            )
            Row(
                modifier =
                    Modifier
                        .pressable(myWorksSource, 0.98f, onClick = {
                            softTickMyWorks()
                            onMyWorks()
                        })
                        .padding(start = 12.dp, top = 12.dp, end = 14.dp, bottom = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("我的作品", color = colors.ink0, fontSize = 12.5.sp)
                Spacer(Modifier.width(3.dp))
                Icon(DaymarkIcons.chevronRight, null, modifier = Modifier.size(13.dp), tint = colors.ink3)
            }
        }
    }
}

/**
 * Lays out templates in rows of equal-width cards. `now` is passed to every card, so all cooldown
 * chips in one grid are compared against the same value.
 */
@Composable
fun MarketTemplateGrid(
    items: List<MarketTemplate>,
    onOpenDetail: (Long) -> Unit,
    now: Long = rememberNow(),
    itemModifier: @Composable (Long) -> Modifier = { Modifier },
) {
    BoxWithConstraints {
        // Wider layouts get three columns, narrower ones two.
        val columns = if (maxWidth >= 480.dp) 3 else 2
        Column(
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // chunked splits the list into rows. For example, 5 items in 2 columns give rows of 2,
            // 2 and 1.
            items.chunked(columns).forEach { row ->
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    row.forEach { template ->
                        val templateItemModifier = itemModifier(template.id)
                        // The click lambda is keyed on both the callback and the template, so a
                        // changed callback or template gets a fresh lambda carrying the right id.
                        val open = remember(onOpenDetail, template) { { onOpenDetail(template.id) } }
                        MarketCard(
                            template = template,
                            now = now,
                            onClick = open,
                            modifier = Modifier.weight(1f),
                            draggingModifier = templateItemModifier,
                        )
                    }
                    // Fill a short last row so the cards keep the same width.
                    repeat(columns - row.size) {
                        // For example, a last row of 1 card with 3 columns gets 2 weighted
                        // spacers, so that card stays one third wide.
                        Spacer(Modifier.weight(1f))
                    }
                }
            }
        }
    }
}

// 模板预览卡：96dp 预览槽 + 标题 / 作者（官方封印）/ 双芯片行。
@Composable
private fun MarketCard(
    template: MarketTemplate,
    now: Long,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    draggingModifier: Modifier = Modifier,
) {
    val t = LocalDaymark.current
    val softTick = rememberSoftTick()
    val interaction = remember { MutableInteractionSource() }
    val shape = RoundedCornerShape(18.dp)
    // The server-to-catalog conversion reruns only when the id, layout or config changes. Other
    // recompositions reuse the cached result.
    val serverTemplate = remember(template.id, template.layout, template.config) {
        TemplateCatalog.fromServer(template)
    }
    // The tone comes from the converted template and the theme, and it colours both the preview
    // slot background and the art.
    val tone = templateTone(serverTemplate, t)
    Column(
        modifier = modifier
            .fillMaxWidth()
            .then(draggingModifier)
            .clip(shape)
            .background(t.paper1)
            .border(1.dp, t.line, shape)
            .pressable(interaction, 0.985f, onClick = { softTick(); onClick() }),
    ) {
        Box(
            Modifier
                .fillMaxWidth()
                .height(96.dp)
                .background(tone.background)
                .padding(12.dp),
        ) {
            // The preview always renders in its selected appearance and fills the 96dp slot minus
            // the 12dp padding.
            TemplateArt(
                layout = TemplateLayout.of(serverTemplate.layout),
                tone = tone,
                font = DaymarkFonts.of(serverTemplate.font),
                selected = true,
                card = TemplatePreviewSample.cardForPreview(serverTemplate.name, serverTemplate.card),
                previewId = TemplatePreviewSample.previewIdOf(serverTemplate),
                modifier = Modifier.fillMaxSize(),
            )
        }
        // 卡片底区留白：上 6 / 下 9 / 左右 10。
        Column(Modifier.padding(start = 10.dp, end = 10.dp, top = 6.dp, bottom = 9.dp)) {
            // 标题顶部不额外留白。
            Text(template.title, color = t.ink0, fontSize = 12.5.sp,
                fontFamily = DaymarkFonts.display, letterSpacing = 0.3.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            Row(Modifier.padding(top = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                // A blank username falls back to a placeholder. weight(1f, fill = false) lets a
                // long name shrink with an ellipsis while keeping room for the seal.
                Text(template.author.username.ifBlank { "佚名" }, color = t.ink2, fontSize = 11.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, fill = false))
                if (template.isOfficialAuthor) {
                    Spacer(Modifier.width(4.dp))
                    OfficialSeal()
                }
            }
            Spacer(Modifier.height(6.dp))
            // 标签芯片 + 状态芯片同一行。
            val owned = template.accessState.state in TemplateAccessStates.owned
            // A cooldown counts only while cooldownUntil is strictly after `now`. A value at or
            // before `now` shows no status chip.
            val cooling = !owned && template.accessState.cooldownUntil > now
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // The card's own tag always comes first, followed by at most one status chip, and
                // owned takes precedence over cooling.
                TemplateTag(template.cardTagSpec())
                when {
                    owned -> TemplateTag(TemplateTagSpec(TemplateTagStyle.OWNED, TemplateTagIcon.CHECK, "已拥有"))
                    cooling -> TemplateTag(TemplateTagSpec(
                        TemplateTagStyle.COOLED, TemplateTagIcon.COOL,
                        "冷却 ${cooldownLeftShort(template.accessState.cooldownUntil, now)}",
                    ))
                }
            }
        }
    }
}

/** 官方角标：金色「官」字圆章 */
@Composable
internal fun OfficialSeal() {
    val colors = LocalDaymark.current
    Box(
        Modifier.size(13.dp).clip(CircleShape).background(colors.goldFill),
        contentAlignment = Alignment.Center
    ) {
        // Zero font padding and a line height equal to the font size keep the glyph's line box at
        // 8sp, so the glyph fits the 13dp circle.
        Text(
            "官", color = androidx.compose.ui.graphics.Color(0xFF1B1A18),
            fontFamily = DaymarkFonts.display, fontSize = 8.sp, lineHeight = 8.sp, maxLines = 1,
            style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false))
        )
    }
}

// ── 工具 ─────────────────────────────────────────────────────────

/** 冷却中短标签：8 时 / 36 分 */
private fun cooldownLeftShort(until: Long, now: Long): String {
    // Clamping at zero makes a time already past read "0 分".
    val ms = (until - now).coerceAtLeast(0)
    // Both parts truncate. 5,400,000 ms gives h = 1 and the label "1 时", even though 30 minutes
    // remain. 2,100,000 ms gives h = 0 and m = 35, so the label is "35 分".
    val h = ms / 3_600_000
    val m = (ms % 3_600_000) / 60_000
    // Hours are shown whenever at least one full hour remains, and minutes otherwise. Under one
    // minute the label is "0 分".
    return if (h > 0) "$h 时" else "$m 分"
}

/** 模板标签：按样式着色的图标 + 文字小胶囊，冷却态用虚线描边。 */
@Composable
internal fun TemplateTag(spec: TemplateTagSpec) {
    val colors = LocalDaymark.current
    val density = LocalDensity.current
    val chipShape = RoundedCornerShape(6.dp)
    // DrawScope draws in pixels, so the 6dp corner is converted to match chipShape for the dashed
    // outline.
    val chipRadiusPx = with(density) { 6.dp.toPx() }

    val background: Color
    val foreground: Color
    val border: Color?
    val isDashedBorder: Boolean
    // Each val is assigned in exactly one branch. A new TemplateTagStyle needs its own branch here
    // before the vals are definitely assigned.
    when (spec.style) {
        TemplateTagStyle.PLAIN -> {
            background = colors.paper3; foreground = colors.ink1
            border = null; isDashedBorder = false
        }
        TemplateTagStyle.FOLLOW -> {
            background = colors.accentSoft; foreground = colors.accent
            border = null; isDashedBorder = false
        }
        TemplateTagStyle.MEMBER -> {
            background = colors.goldSoft; foreground = colors.gold
            border = colors.goldLine; isDashedBorder = false
        }
        TemplateTagStyle.OWNED -> {
            background = Color.Transparent; foreground = colors.ok
            border = colors.ok; isDashedBorder = false
        }
        TemplateTagStyle.COOLED -> {
            background = Color.Transparent; foreground = colors.accent
            border = null; isDashedBorder = true
        }
    }

    // A solid border wins if one is set. Otherwise the dashed outline is stroked in the foreground
    // colour with 6-pixel dashes and 5-pixel gaps, which are not scaled by density.
    val outlineModifier = when {
        border != null -> Modifier.border(1.dp, border, chipShape)
        isDashedBorder -> Modifier.drawBehind {
            drawRoundRect(
                color = foreground, cornerRadius = CornerRadius(chipRadiusPx, chipRadiusPx),
                style = Stroke(width = 1.dp.toPx(), pathEffect = PathEffect.dashPathEffect(floatArrayOf(6f, 5f)))
            )
        }
        else -> Modifier
    }

    Row(
        Modifier.clip(chipShape).background(background, chipShape).then(outlineModifier)
            .padding(horizontal = 7.dp, vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon shares the tag's foreground colour, so the icon and the text always match the
        // style.
        Icon(tagIcon(spec.icon), null, Modifier.size(10.dp), tint = foreground)
        Spacer(Modifier.width(4.dp))
        Text(spec.text, color = foreground, fontSize = 10.5.sp, maxLines = 1)
    }
}

/**
 * Maps every TemplateTagIcon to a vector. As an expression `when`, it needs a branch for each
 * entry.
 */
private fun tagIcon(icon: TemplateTagIcon): ImageVector = when (icon) {
    TemplateTagIcon.CHECK -> DaymarkIcons.check
    TemplateTagIcon.CLOCK -> DaymarkIcons.clock
    TemplateTagIcon.LOCK -> DaymarkIcons.lock
    TemplateTagIcon.COOL -> DaymarkIcons.cool
    TemplateTagIcon.FREE -> DaymarkIcons.free
    TemplateTagIcon.CROWN -> DaymarkIcons.crown
    TemplateTagIcon.PLUS -> DaymarkIcons.plus
}

// Empty-state view shown when there are no member templates.
@Composable
private fun MemberEmpty() {
    // Unlike the other empty states, this one has no action button, only a crown icon and a line
    // of text.
    val c = LocalDaymark.current
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 78.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            DaymarkIcons.crown,
            contentDescription = null,
            modifier = Modifier.size(30.dp),
            tint = c.ink3,
        )
        Spacer(Modifier.height(10.dp))
        Text(
            "\u8fd8\u6ca1\u6709\u4f1a\u5458\u6a21\u677f",
            color = c.ink2,
            fontSize = 12.5.sp,
            letterSpacing = 0.4.sp,
        )
    }
}

// Placeholder grid of two rows of two card skeletons.
@Composable
private fun MarketSkeleton() {
    // The grid is fixed at 2×2 whatever the width, and it reuses the card's 18dp shape and 96dp
    // preview height.
    val ds = LocalDaymark.current
    val cardShape = RoundedCornerShape(18.dp)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        repeat(2) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                repeat(2) {
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .clip(cardShape)
                            .background(ds.paper1)
                            .border(1.dp, ds.line, cardShape),
                    ) {
                        androidx.compose.foundation.layout.Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(96.dp)
                                .background(ds.paper2),
                        )
                        // Two bars stand in for the title and the author, at 70% and 45% of the
                        // card's width.
                        Column(modifier = Modifier.padding(10.dp)) {
                            androidx.compose.foundation.layout.Box(
                                modifier = Modifier
                                    .fillMaxWidth(0.7f)
                                    .height(11.dp)
                                    .clip(CircleShape)
                                    .background(ds.paper3),
                            )
                            Spacer(Modifier.height(7.dp))
                            androidx.compose.foundation.layout.Box(
                                modifier = Modifier
                                    .fillMaxWidth(0.45f)
                                    .height(9.dp)
                                    .clip(CircleShape)
                                    .background(ds.paper2),
                            )
                        }
                    }
                }
            }
        }
    }
}
