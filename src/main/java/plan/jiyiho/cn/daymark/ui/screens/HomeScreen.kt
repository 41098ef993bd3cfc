/*
 * Renders the home list of moments. Events are sorted only when the events, the clock or the order
 * mode change, then filtered by mode. On two-pane windows they are narrowed further to the scope
 * picked in a side pane. Timing is computed once per event, and the scope filter, the pane counts
 * and every card share it. One remembered SortController gets fresh lists and callbacks on every
 * recomposition; cards write their sizes and root positions into it and read their slide offsets
 * from it. Long-press or the pane's sort action enters sort mode, where taps select a card and
 * deletion goes through a confirmation dialog that first leaves sort mode.
 */
package plan.jiyiho.cn.daymark.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex

import java.util.Calendar

import plan.jiyiho.cn.daymark.domain.DaymarkEvent
import plan.jiyiho.cn.daymark.domain.EventOrdering
import plan.jiyiho.cn.daymark.domain.Timing
import plan.jiyiho.cn.daymark.domain.TimingCalculator
import plan.jiyiho.cn.daymark.ui.components.EventCard
import plan.jiyiho.cn.daymark.ui.components.FieldLabel
import plan.jiyiho.cn.daymark.ui.components.GhostButton
import plan.jiyiho.cn.daymark.ui.components.Hairline
import plan.jiyiho.cn.daymark.ui.components.InkButton
import plan.jiyiho.cn.daymark.ui.components.PaneActionRow
import plan.jiyiho.cn.daymark.ui.components.PaneGroup
import plan.jiyiho.cn.daymark.ui.components.PaneItem
import plan.jiyiho.cn.daymark.ui.components.PinnedHeader
import plan.jiyiho.cn.daymark.ui.components.SectionHead
import plan.jiyiho.cn.daymark.ui.components.Segmented
import plan.jiyiho.cn.daymark.ui.components.ConfirmDialog
import plan.jiyiho.cn.daymark.ui.components.EmptyState
import plan.jiyiho.cn.daymark.ui.icons.DaymarkIcons
import plan.jiyiho.cn.daymark.ui.theme.DaymarkFonts
import plan.jiyiho.cn.daymark.ui.theme.localDaymark
import plan.jiyiho.cn.daymark.ui.rememberConfirm
import plan.jiyiho.cn.daymark.ui.rememberNow
import plan.jiyiho.cn.daymark.ui.rememberReducedMotion
import plan.jiyiho.cn.daymark.ui.rememberSoftTick
import plan.jiyiho.cn.daymark.ui.rememberWindowClass
import plan.jiyiho.cn.daymark.ui.twoPane

/** Daymark Home — on wide windows a scope pane beside a gallery, on narrow
 *  ones a filtered list (all/countdown/periodic). */

private const val SOON_DAYS = 30L
/**
 * Scope keys for the wide side pane; inScope lets every id through for ScopeAll and for any key it
 * does not name.
 */
private const val ScopeAll = "all"
private const val ScopePast = "past"
private const val ScopePinned = "pinned"
private const val ScopeSoon = "soon"
/**
 * Fixed width of the scope pane; the gallery beside it takes the remaining width through
 * weight(1f).
 */
private val ASIDE_WIDTH = 330.dp

// Sort mode state lives in the shared [SortController].

@Composable
fun HomeScreen(
    events: List<DaymarkEvent>,
    filter: String,
    loading: Boolean,
    error: String?,
    customOrder: Boolean,
    onFilterChange: (String) -> Unit,
    onRetry: () -> Unit,
    onOpenEvent: (String) -> Unit,
    onNewEvent: () -> Unit,
    onDeleteEvent: (id: String) -> Unit,
    onReorder: (List<String>) -> Unit,
    onResetOrder: () -> Unit,
    modifier: Modifier = Modifier,
    cardModifier: (@Composable (eventId: String) -> Modifier) = { Modifier },
) {
    val dm = localDaymark.current
    // The header clock, every timing and the sort order all derive from this value, so each change
    // of now re-sorts and recomputes the timings.
    val now = rememberNow()
    val scrollState = rememberScrollState()
    val soft = rememberSoftTick()

    // Sorting reruns only when events, now or customOrder change; the mode filter is applied
    // afterwards, so switching filters never re-sorts.
    val sorted = remember(events, now, customOrder) {
        EventOrdering.sorted(events, now, customOrder)
    }
    // "all" keeps everything; any other filter is compared with the mode's wire value, so
    // "periodic" keeps events whose mode.wire is "periodic" and an unknown value keeps nothing.
    val visible = sorted.filter { filter == "all" || it.mode.wire == filter }
    val ids = visible.map { it.id }

    // Built from the full sorted list rather than the visible one, so lookups by id succeed for
    // any event; on duplicate ids the later event wins.
    val orderedEvents = sorted.associateBy { it.id }
    // Pinned ids come from all events; the scope counts below intersect them with the filtered
    // ids.
    val pinnedIds = sorted.filter { it.pinned }.map { it.id }.toSet()

    val wc = rememberWindowClass()
    // Wide mode narrows the list further to one scope chosen in the side pane.
    var homeScope by remember { mutableStateOf(ScopeAll) }
    // One Timing per event, shared by the scope filter, the pane counts and the cards, so none of
    // them recompute it per read.
    val timingById = remember(sorted, now) {
        sorted.associate { it.id to TimingCalculator.of(it, now) }
    }

    // Yields null for an id without timing, and null matches none of the status checks, so such an
    // id falls into neither the soon scope nor the past scope.
    fun statusOf(id: String) = timingById[id]?.status

    // Reads homeScope at call time. Soon means upcoming within SOON_DAYS: an event 30 days away
    // qualifies and one 31 days away does not. A missing day count becomes Long.MAX_VALUE and so
    // is excluded.
    fun inScope(id: String) = when (homeScope) {
        ScopeSoon -> statusOf(id) == Timing.Status.UPCOMING &&
            (timingById[id]?.days ?: Long.MAX_VALUE) <= SOON_DAYS
        ScopePast -> {
            val status = statusOf(id)
            status == Timing.Status.ELAPSED || status == Timing.Status.ENDED
        }
        ScopePinned -> id in pinnedIds
        else -> true
    }

    // The scope applies only in two-pane layout. homeScope is kept when the window narrows but is
    // ignored there, so the narrow list shows every filtered id.
    val scopedIds = if (wc.twoPane) {
        ids.filter { inScope(it) }
    } else ids
    // Scope key to (label, count); counts are taken over the filtered ids.
    val scopes = listOf(
        ScopeAll to ("全部时刻" to ids.size),
        ScopePinned to ("置顶" to ids.count { it in pinnedIds }),
        ScopeSoon to ("快到了" to ids.count {
            // These conditions repeat those in inScope, so a change to one must be copied to the
            // other or a pane badge will disagree with the list it selects.
            statusOf(it) == Timing.Status.UPCOMING &&
                (timingById[it]?.days ?: Long.MAX_VALUE) <= SOON_DAYS
        }),
        ScopePast to ("已经过去" to ids.count {
            val status = statusOf(it)
            status == Timing.Status.ELAPSED || status == Timing.Status.ENDED
        }),
    )
    // Created once and kept across recompositions; its inputs are reassigned below on every pass,
    // so it always holds the current lists, scroll state and callbacks.
    val controller = remember { SortController() }
    val sortScope = rememberCoroutineScope()
    val confirm = rememberConfirm()
    // Card selected in sort mode; enables the delete action.
    var selectedId by remember { mutableStateOf<String?>(null) }
    // Set while a delete is being confirmed; its presence shows the dialog.
    var confirmDeleteId by remember { mutableStateOf<String?>(null) }
    // These writes happen during composition, before the LaunchedEffect below sets the order.
    controller.all = sorted
    controller.visible = scopedIds
    controller.pinned = pinnedIds
    controller.scroll = scrollState
    controller.scope = sortScope
    controller.onGrab = confirm
    controller.onSwap = soft
    controller.onReorder = onReorder
    controller.reduceMotion = rememberReducedMotion()
    // The selection is cleared before sort mode starts, so a stale selection cannot carry into a
    // new sort session.
    controller.onLongPress = { _: String ->
        soft()
        selectedId = null
        controller.enterSort()
    }

    // Outside sort mode the first visible moment is featured, but only in the "all" filter.
    if (!controller.active) controller.featured = if (filter != "all") null else scopedIds.firstOrNull()
    // Captured once per composition; the tap handlers and the header close over this value.
    // featured is written only outside sort mode, so the enlarged card stays fixed while dragging.
    val sorting = controller.active

    // Outside sort mode, keep the order in sync and clear any selection.
    LaunchedEffect(sorting, scopedIds) {
        // While sorting, the effect does nothing, so a change to scopedIds cannot overwrite the
        // drag order in controller.order. Once sorting is false, the order is reset to the scoped
        // ids and any selection or pending delete is dropped.
        if (!sorting) {
            controller.order = scopedIds
            selectedId = null
            confirmDeleteId = null
        }
    }

    // Tap opens the moment; in sort mode it toggles the selection instead.
    val handleTap: (String) -> Unit = {
        if (sorting) selectedId = if (selectedId == it) null else it else onOpenEvent(it)
    }
    // Used by the wide list, which is composed only while sorting, so a tap there always toggles
    // the selection and never opens the moment.
    val handleSelect: (String) -> Unit = {
        selectedId = if (selectedId == it) null else it
    }

    // A Box, so the delete dialog can be composed over the whole screen.
    Box(modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            // The same scroll state is given to the header and to whichever content column is
            // composed, so both follow one scroll position.
            PinnedHeader(scrollState) {
                Row(
                    Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    Row(verticalAlignment = Alignment.Bottom) {
                        Text(
                            "时迹", color = dm.ink0, fontSize = 25.sp, lineHeight = 27.sp,
                            fontFamily = DaymarkFonts.display, letterSpacing = 2.5.sp,
                        )
                        // In wide layout the date and clock sit in the header; the narrow layout
                        // shows them at the top of the scrolling content instead.
                        if (wc.twoPane) {
                            Spacer(Modifier.width(14.dp))
                            Text(
                                "${TimingCalculator.dateOf(now)} · ${clock(now)}",
                                color = dm.ink2, fontSize = 11.5.sp, letterSpacing = 0.4.sp,
                                modifier = Modifier.padding(bottom = 4.dp),
                            )
                        }
                    }
                    // In sort mode the add button is replaced by the reset, delete and done
                    // actions.
                    if (sorting) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Shown only once a custom order exists. Both actions
                            // leave sort mode first.
                            if (customOrder) {
                                // The selection is cleared and sort mode exited before the caller
                                // resets the order.
                                GhostButton("恢复默认", onClick = {
                                    selectedId = null
                                    controller.exit()
                                    onResetOrder()
                                })
                                Spacer(Modifier.width(8.dp))
                            }
                            // Delete appears only with a selection. It only sets confirmDeleteId,
                            // which shows the dialog; the deletion happens on confirmation.
                            if (selectedId != null) {
                                GhostButton(
                                    "删除",
                                    onClick = { confirmDeleteId = selectedId },
                                    color = dm.accent, hairline = dm.accent.copy(alpha = 0.35f),
                                )
                                Spacer(Modifier.width(8.dp))
                            }
                            // Done clears the selection and exits. Once controller.active reads
                            // false, the effect above restores the default order.
                            InkButton("完成", onClick = { selectedId = null; controller.exit() })
                        }
                    } else {
                        InkButton("记录", onNewEvent, icon = DaymarkIcons.plus)
                    }
                }
            }

            if (wc.twoPane) {
                Row(Modifier.weight(1f).fillMaxWidth()) {
                    HomeAside(
                        filter, onFilterChange,
                        scope = homeScope,
                        onScopeChange = { homeScope = it },
                        scopes = scopes,
                        count = scopedIds.size,
                        onSortClick = {
                            soft()
                            selectedId = null
                            controller.enterSort()
                        },
                        modifier = Modifier.width(ASIDE_WIDTH).fillMaxHeight()
                            .padding(start = 22.dp, end = 18.dp),
                    )
                    // A one-dp vertical divider between the scope pane and the gallery.
                    Box(Modifier.width(1.dp).fillMaxHeight().background(dm.line))
                    // Whole right pane scrolls — gallery (1 large + 2-col grid).
                    Column(Modifier.weight(1f).fillMaxHeight()
                        // Report the viewport's root-space bounds to the sort controller.
                        .onGloballyPositioned { c ->
                            val top = c.positionInRoot().y
                            // Both layouts write the same two fields, but only one column is
                            // composed at a time. The bounds are in root coordinates, the same
                            // space the cards use for rowY.
                            controller.viewTop = top
                            controller.viewBottom = top + c.size.height
                        }
                        .verticalScroll(scrollState)
                        .padding(start = 22.dp, top = 16.dp, end = 26.dp, bottom = 34.dp)) {
                        // Emptiness is judged on the scoped ids. events.isNotEmpty tells HomeEmpty
                        // whether anything is stored at all or only filtered out.
                        if (scopedIds.isEmpty()) HomeEmpty(loading, error, events.isNotEmpty(), onRetry)
                        else if (sorting) {
                            // Sorting: a plain list in the current drag order.
                            val shown = controller.order.ifEmpty { scopedIds }
                            // Passes sorting as true with handleSelect, so every card in this list
                            // is selectable.
                            MomentList(shown, orderedEvents, timingById, controller, true, selectedId, now, cardModifier, handleSelect)
                        } else {
                            // Default wide: 1 large featured (full width)
                            MomentGrid(scopedIds, orderedEvents, timingById, controller, now, cardModifier, onOpenEvent)
                        }
                    }
                }
            } else {
                Column(
                    Modifier.weight(1f)
                        // Report the viewport's root-space bounds to the sort controller.
                        .onGloballyPositioned { c ->
                            val top = c.positionInRoot().y
                            controller.viewTop = top
                            controller.viewBottom = top + c.size.height
                        }
                        .verticalScroll(scrollState)
                        .padding(start = 20.dp, end = 20.dp, bottom = 128.dp),
                ) {
                    Row(Modifier.padding(top = 8.dp, bottom = 18.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(TimingCalculator.dateOf(now), color = dm.ink1, fontSize = 13.sp)
                        Spacer(Modifier.width(10.dp))
                        Text(clock(now), color = dm.ink2, fontSize = 13.sp, fontFamily = DaymarkFonts.mono, letterSpacing = 0.8.sp)
                    }
                    Segmented(
                        options = listOf("all" to "全部", "countdown" to "日期", "periodic" to "周期"),
                        selected = filter, onSelect = onFilterChange,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    SectionHead("时刻", "${scopedIds.size} 个")

                    // Same empty handling as the wide pane, applied to the filtered ids.
                    if (scopedIds.isEmpty()) HomeEmpty(loading, error, events.isNotEmpty(), onRetry)
                    else {
                        // In sort mode the list follows the drag order once it is set.
                        val shown = if (sorting) controller.order.ifEmpty { scopedIds } else scopedIds
                        // handleTap opens the moment outside sort mode and toggles the selection
                        // inside it.
                        MomentList(shown, orderedEvents, timingById, controller, sorting, selectedId, now, cardModifier, handleTap)
                    }
                }
            }
        }

        // Confirm before deleting the selected moment.
        confirmDeleteId?.let { id ->
            val t = orderedEvents[id] ?: return@let
            // If the id is no longer among the events, no dialog is composed. On confirm, the
            // state is cleared and sort mode exited before the caller deletes the id.
            DeleteMomentDialog(
                onDismiss = { confirmDeleteId = null },
                onConfirm = {
                    confirmDeleteId = null
                    selectedId = null
                    controller.exit()
                    onDeleteEvent(t.id)
                },
            )
        }
    }
}

@Composable
private fun HomeEmpty(loading: Boolean, error: String?, hasEvents: Boolean, onRetry: () -> Unit) {
    // The error wins over loading, and loading wins over empty; with no error and no loading, the
    // message depends on whether any events exist.
    when {
        error != null -> EmptyState("没能读到本地记录", error, actionLabel = "重试", onAction = onRetry)
        loading -> EmptyState("正在读取…")
        else -> EmptyState("这里还没有时刻", if (hasEvents) "换个分类看看。" else "记录过去、期待未来，都值得被留下。")
    }
}

/** Wide scope pane: one scope and one summary drive the list; sorting is a tool below. */
@Composable
private fun HomeAside(
    filter: String,
    onFilterChange: (String) -> Unit,
    scope: String,
    onScopeChange: (String) -> Unit,
    scopes: List<Pair<String, Pair<String, Int>>>,
    count: Int,
    onSortClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val dm = localDaymark.current
    Column(modifier.fillMaxHeight()) {
        // Only this upper part scrolls and takes the spare height; the summary below stays pinned
        // to the bottom of the pane.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(top = 16.dp)) {
            FieldLabel("看哪一类")
            Segmented(
                options = listOf("all" to "全部", "countdown" to "日期", "periodic" to "周期"),
                selected = filter, onSelect = onFilterChange,
                modifier = Modifier.fillMaxWidth(),
            )

            Spacer(Modifier.height(20.dp))
            FieldLabel("这一屏")
            // Each scope triple becomes one pane item with its key, label and count; picking an
            // item writes homeScope through onScopeChange.
            PaneGroup(
                items = scopes.map { (value, labelAndCount) -> PaneItem(value, labelAndCount.first, labelAndCount.second) },
                selected = scope,
                onSelect = onScopeChange,
            )

            Spacer(Modifier.height(18.dp))
            FieldLabel("排版")
            PaneActionRow("手动排序", "长按卡片也能进", onSortClick)
        }
        Column(Modifier.fillMaxWidth()) {
            Hairline()
            // count is the size of the scoped list actually shown, not the pane's all-moments
            // total.
            Text("首张放大 · 共 $count 个时刻", color = dm.ink2, fontSize = 11.5.sp, letterSpacing = 0.4.sp,
                modifier = Modifier.padding(vertical = 14.dp))
        }
    }
}

/** One card. It reports its height and position to the controller, follows the
 *  controller's slide, and is lifted and enlarged while being dragged. */
@Composable
private fun MomentCard(
    ev: DaymarkEvent,
    t: Timing,
    isFeatured: Boolean,
    selected: Boolean,
    controller: SortController,
    onClick: () -> Unit,
    cardModifier: @Composable (eventId: String) -> Modifier,
    modifier: Modifier = Modifier,
) {
    val dm = localDaymark.current
    // Compares this card's id with the id the controller marks as dragging.
    val isDragging = controller.dragging == ev.id

    // zIndex raises the dragged card, and the selected one, above its siblings.
    Box(
        modifier.fillMaxWidth()
            .zIndex(if (isDragging) 2f else if (selected) 1f else 0f)
            .onGloballyPositioned { c ->
                controller.heights[ev.id] = c.size.height
                // Height and root y are written on every layout pass, keyed by id, in the same
                // root space as the controller's viewTop and viewBottom.
                controller.rowY[ev.id] = c.positionInRoot().y
            },
    ) {
        Box(
            Modifier.fillMaxWidth()
                .graphicsLayer {
                    // The translation is the controller's slide offset for this id, plus
                    // controller.shift only for the dragged card. It is applied in the graphics
                    // layer, so moving a card changes no layout.
                    translationY = controller.slideOf(ev.id) +
                        (if (isDragging) controller.shift else 0f)
                    if (isDragging) {
                        scaleX = 1.02f
                        scaleY = 1.02f
                        // The shape makes the shadow follow the card's rounded corners; its 24 dp
                        // radius matches the selection border.
                        shape = RoundedCornerShape(24.dp)
                        // The layer scope supplies the density, so the elevation is converted to
                        // pixels here.
                        shadowElevation = 14.dp.toPx()
                    }
                }
                .sortDrag(controller, ev.id),
        ) {
            // The caller's per-id modifier comes first, and the selection border is appended after
            // it.
            EventCard(ev, t, large = isFeatured, onClick = onClick,
                modifier = cardModifier(ev.id)
                    // The card picked for deletion in sort mode is ringed in the accent colour.
                    .then(if (selected) Modifier.border(2.dp, dm.accent, RoundedCornerShape(24.dp)) else Modifier))
        }
    }
}

/** Cards in a single column, in the order of [ids]. */
@Composable
private fun MomentList(
    ids: List<String>,
    events: Map<String, DaymarkEvent>,
    statuses: Map<String, Timing>,
    controller: SortController,
    sorting: Boolean,
    selectedId: String?,
    now: Long,
    cardModifier: @Composable (String) -> Modifier,
    onTap: (String) -> Unit,
) {
    Column(Modifier.fillMaxWidth()) {
        // Ids with no matching event are skipped without leaving a gap.
        ids.forEach { id ->
            val ev = events[id] ?: return@forEach
            // Falls back to computing the timing if the map has no entry for this id.
            // Keying on the id keeps each card's state with its moment when the order changes.
            key(id) {
            // The selection ring shows only in sort mode, even when selectedId still holds a
            // value.
            MomentCard(
                ev = ev, t = statuses[id] ?: TimingCalculator.of(ev, now),
                isFeatured = id == controller.featured, selected = sorting && selectedId == id,
                controller = controller, onClick = { onTap(id) }, cardModifier = cardModifier,
            )
            }
        }
    }
}

/** Wide default-mode gallery — the first moment full width, the rest in a
 *  two-column grid below it. */
@Composable
private fun MomentGrid(
    visible: List<String>,
    events: Map<String, DaymarkEvent>,
    statuses: Map<String, Timing>,
    controller: SortController,
    now: Long,
    cardModifier: @Composable (String) -> Modifier,
    onOpenEvent: (String) -> Unit,
) {
    Column(Modifier.fillMaxWidth()) {
        // The first id is always shown full width as the featured card, whatever
        // controller.featured holds.
        visible.firstOrNull()?.let { id ->
            val ev = events[id] ?: return@let
            MomentCard(
                ev = ev, t = statuses[id] ?: TimingCalculator.of(ev, now),
                isFeatured = true, selected = false,
                controller = controller, onClick = { onOpenEvent(id) }, cardModifier = cardModifier,
            )
        }

        // The rest are paired for two columns: with five ids, the first is featured, followed by
        // rows [2,3] and [4,5]; with four, the rows are [2,3] and [4].
        visible.drop(1).chunked(2).forEach { pair ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.Top) {
                pair.forEach { id ->
                    val ev = events[id] ?: return@forEach
                    key(id) {
                    MomentCard(
                        ev = ev, t = statuses[id] ?: TimingCalculator.of(ev, now),
                        isFeatured = false, selected = false,
                        controller = controller, onClick = { onOpenEvent(id) }, cardModifier = cardModifier,
                        modifier = Modifier.weight(1f),
                    )
                    }
                }
                // A lone last card gets an empty weighted spacer, so it keeps half width instead
                // of stretching across the row.
                if (pair.size == 1) Spacer(Modifier.weight(1f))
            }
        }
    }
}

/** Returns a copy of [this] with the items at [a] and [b] swapped. */
internal fun List<String>.swapped(a: Int, b: Int): List<String> = toMutableList().apply {
    // The list is copied first, so the receiver is left unchanged. Equal indices return an
    // identical copy, and an index out of range throws IndexOutOfBoundsException.
    val t = this[a]; this[a] = this[b]; this[b] = t
}

private fun clock(now: Long): String {
    // Calendar.getInstance uses the default time zone and locale, so the clock shows device-local
    // time.
    val c = Calendar.getInstance().apply { timeInMillis = now }
    // Formats hour (0–23), minute and second, each passed through TimingCalculator.pad and joined
    // with colons.
    return "${TimingCalculator.pad(c.get(Calendar.HOUR_OF_DAY).toLong())}:${TimingCalculator.pad(c.get(Calendar.MINUTE).toLong())}:${TimingCalculator.pad(c.get(Calendar.SECOND).toLong())}"
}

/** Asks for confirmation before a moment is deleted. */
@Composable
private fun DeleteMomentDialog(
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    // The dialog only reports the choice through its callbacks; the caller clears the state and
    // performs the deletion.
    ConfirmDialog(
        title = "删除这个时刻？",
        message = "删除后会从列表里消失，不能恢复。",
        onDismiss = onDismiss, onConfirm = onConfirm,
        confirmText = "删除",
    )
}
