/*
 * Renders the points wallet as one screen driven by the state flow of an MpStore. The screen has a
 * header, a sign-in gate, a tab strip and a pull-to-refresh scroll area whose body switches
 * between the home, earn, ledger and shop panes. User actions call store methods, and the store's
 * next state flows back through collectAsStateWithLifecycle to recompose the panes. One-shot
 * check-in and redeem results are shown as toasts and then handed back to the store. The redeem
 * confirmation is local UI state: the shop pane opens it, and a dismiss or a finished redeem
 * closes it.
 */
package plan.jiyiho.cn.daymark.ui.mp

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import plan.jiyiho.cn.daymark.domain.MpDirection
import plan.jiyiho.cn.daymark.domain.MpOrder
import plan.jiyiho.cn.daymark.domain.MpProduct
import plan.jiyiho.cn.daymark.domain.MpTx
import plan.jiyiho.cn.daymark.ui.components.CircleIconButton
import plan.jiyiho.cn.daymark.ui.components.EmptyState
import plan.jiyiho.cn.daymark.ui.components.GhostButton
import plan.jiyiho.cn.daymark.ui.components.Hairline
import plan.jiyiho.cn.daymark.ui.components.InkButton
import plan.jiyiho.cn.daymark.ui.components.Segmented
import plan.jiyiho.cn.daymark.ui.components.SkeletonBlock
import plan.jiyiho.cn.daymark.ui.components.ledgerStamp
import plan.jiyiho.cn.daymark.ui.icons.DaymarkIcons
import plan.jiyiho.cn.daymark.ui.rememberNow
import plan.jiyiho.cn.daymark.ui.theme.DaymarkFonts
import plan.jiyiho.cn.daymark.ui.theme.LocalDaymark

/**
 * 迹点钱包：首页（概况与每日签到）、获取迹点（规则与不能充值的说明）、收支明细（方向筛选与翻页）、
 * 兑换（商品、兑换确认与订单）。数据全在 [MpStore]；[accountKey] 换了就换账号重读，离线时显示缓存。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MpScreen(accountKey: String, onBack: () -> Unit, onOpenLogin: () -> Unit, modifier: Modifier = Modifier) {
    val d = LocalDaymark.current
    val context = LocalContext.current
    // The store is remembered without keys, so recomposition and a new accountKey both keep the
    // same instance. Switching accounts therefore relies on the open call below, not on a new
    // store.
    val store = remember { MpStore(context) }
    // Keyed on the store, so the disposer that StoreDisposer returns runs once, when the screen
    // leaves composition.
    DisposableEffect(store) { StoreDisposer(store) }
    // Restarts whenever accountKey changes. Compose cancels an open that is still running for the
    // previous key before it opens the new one.
    LaunchedEffect(accountKey) { store.open(accountKey) }
    // With the default lifecycle-aware collection, updates stop while the lifecycle is below
    // STARTED, so a backgrounded screen does not recompose on store changes.
    val state by store.state.collectAsStateWithLifecycle()
    // The product waiting in the confirm dialog; null while it is closed.
    var confirm by remember { mutableStateOf<MpProduct?>(null) }

    // A fresh check-in or redeem is reported once, then handed back to the store.
    LaunchedEffect(state.lastCheckin) {
        // Keyed on the result value itself, so a new result object triggers this effect. A null
        // value means there is nothing to report, and the effect returns at once.
        val c = state.lastCheckin ?: return@LaunchedEffect
        Toast.makeText(context, "签到成功 +${c.awarded} 迹点", Toast.LENGTH_SHORT).show()
        store.consumeCheckinResult()
    }
    LaunchedEffect(state.lastRedeem) {
        val r = state.lastRedeem ?: return@LaunchedEffect
        // Clearing confirm first means that a finished redeem also closes the confirmation sheet,
        // even though the sheet is closed only by hand otherwise.
        confirm = null
        // Falls back to a generic message when the result carries no order or no title. For
        // example, an order titled "书签" toasts 已兑换「书签」.
        Toast.makeText(context, r.order?.title?.let { "已兑换「$it」" } ?: "兑换好了", Toast.LENGTH_SHORT).show()
        store.consumeRedeemResult()
    }

    Column(modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(start = 14.dp, end = 20.dp, top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            CircleIconButton(DaymarkIcons.back, "返回", onBack)
            Spacer(Modifier.width(8.dp))
            Text("迹点", color = d.ink0, fontSize = 20.sp, fontFamily = DaymarkFonts.display, letterSpacing = 2.sp)
        }
        Hairline(Modifier.padding(top = 10.dp))
        // Signed out, the body is only the login prompt. Returning from this Column lambda skips
        // the tabs, the refresh box and the panes, but the confirm dialog after the Column still
        // depends only on confirm.
        if (!state.signedIn) {
            EmptyState(
                "登录后才有迹点",
                "迹点记在账号上，登录后签到、做任务都能攒",
                icon = DaymarkIcons.MarkPoint,
                actionLabel = "去登录",
                onAction = onOpenLogin,
            )
            return@Column
        }
        // Tabs are passed as wire-to-label pairs, and the selection comes back as a wire string
        // that is mapped back with first(). A wire value that matches no entry would throw
        // NoSuchElementException.
        Segmented(
            MpTab.entries.map { it.wire to it.label },
            state.tab.wire,
            { wire -> store.selectTab(MpTab.entries.first { it.wire == wire }) },
            Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp),
        )
        // The refresh spinner shows only when a reload runs over a summary that is already held.
        // The first load, with no summary, shows the home skeleton instead, so the home pane never
        // shows both indicators together.
        PullToRefreshBox(
            isRefreshing = state.summaryLoading && state.summary != null,
            onRefresh = RefreshAction(store),
            modifier = Modifier.fillMaxWidth().weight(1f),
        ) {
            // All panes share one scrolling column, so long ledgers and product lists compose
            // every row at once rather than lazily.
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(start = 20.dp, end = 20.dp, bottom = 40.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Each pane is a ColumnScope extension, so it adds children directly to this
                // column and inherits its 12 dp spacing.
                when (state.tab) {
                    MpTab.HOME -> MpHome(state, CheckinAction(store), RefreshAction(store))
                    MpTab.EARN -> MpEarn(state, store::retryRules)
                    MpTab.LEDGER -> MpLedger(state, store)
                    // Picking a product only stores it in confirm. The redeem request itself is
                    // sent from the dialog.
                    MpTab.SHOP -> MpShop(state, store) { confirm = it }
                }
            }
        }
    }

    // busy holds only while this product's id is the one being redeemed. The balance is passed as
    // null, and so left out of the text, when no summary is loaded.
    confirm?.let { product ->
        RedeemDialog(
            product,
            state.summary?.balance,
            busy = state.redeemLoadingId == product.id,
            error = state.redeemError,
            onConfirm = { store.redeem(product) },
            onDismiss = {
                confirm = null
                store.clearRedeemError()
            },
        )
    }
}

/**
 * Home pane. With no summary it shows a retry prompt if loading failed, or a skeleton otherwise,
 * and stops there. With a summary it draws the balance card and the check-in card, plus a
 * stale-data note when a reload has failed.
 */
@Composable
private fun ColumnScope.MpHome(state: MpUiState, onCheckin: () -> Unit, onRetry: () -> Unit) {
    val d = LocalDaymark.current
    val summary = state.summary
    if (summary == null) {
        if (state.summaryError != null) {
            EmptyState("没读到迹点", state.summaryError, icon = DaymarkIcons.Warn, actionLabel = "重试", onAction = onRetry)
        } else {
            SkeletonBlock(Modifier.fillMaxWidth().height(132.dp), RoundedCornerShape(18.dp))
        }
        return
    }
    // With a summary on screen, a failed reload means the numbers are the last ones seen.
    if (state.summaryError != null) {
        Text("没连上，先给你看上次的数 · ${state.summaryError}", color = d.ink2, fontSize = 11.5.sp)
    }
    MpCard {
        Text("迹点余额", color = d.ink2, fontSize = 12.sp)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(DaymarkIcons.markSeal, null, Modifier.size(20.dp), d.accent)
            Spacer(Modifier.width(8.dp))
            Text("${summary.balance}", color = d.ink0, fontSize = 34.sp, fontFamily = DaymarkFonts.display)
        }
        Spacer(Modifier.height(8.dp))
        Text("累计获得 ${summary.totalEarned} · 已花 ${summary.totalSpent}", color = d.ink2, fontSize = 12.sp)
    }
    MpCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("每日签到 +${summary.checkinAmount} 迹点", color = d.ink0, fontSize = 14.sp)
                Text("已连续签到 ${summary.streakDays} 天", color = d.ink2, fontSize = 11.5.sp, modifier = Modifier.padding(top = 3.dp))
            }
            // Once the user has checked in today, a disabled button replaces the action, so this
            // card cannot send a second check-in that day.
            if (summary.checkedInToday) {
                GhostButton("今日已签到", {}, enabled = false, height = 34.dp)
            } else {
                InkButton("签到", onCheckin, loading = state.checkinLoading, height = 34.dp)
            }
        }
        // A check-in error appears inside the card under the button and leaves the summary numbers
        // in place.
        state.checkinError?.let { Text(it, color = d.accent, fontSize = 11.5.sp, modifier = Modifier.padding(top = 8.dp)) }
    }
}

/**
 * Earn pane. The error and skeleton states appear only while no rules are held, so a failed reload
 * keeps showing the previous list. The recharge policy card is drawn after the when block,
 * whichever branch ran.
 */
@Composable
private fun ColumnScope.MpEarn(state: MpUiState, onRetry: () -> Unit) {
    val d = LocalDaymark.current
    when {
        // The error test comes before the loading test, so an empty list with an error shows retry
        // even while a reload is in flight.
        state.rules.isEmpty() && state.rulesError != null ->
            EmptyState("没读到规则", state.rulesError, icon = DaymarkIcons.Warn, actionLabel = "重试", onAction = onRetry)
        state.rules.isEmpty() && state.rulesLoading -> SkeletonBlock(Modifier.fillMaxWidth().height(120.dp), RoundedCornerShape(18.dp))
        else -> MpCard {
            state.rules.forEachIndexed { i, rule ->
                if (i > 0) Hairline(Modifier.padding(vertical = 10.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(rule.title, color = d.ink0, fontSize = 13.5.sp)
                        // A cap of zero or less means the rule has no daily cap.
                        if (rule.dailyCap > 0) Text("每天最多 ${rule.dailyCap} 次", color = d.ink2, fontSize = 11.5.sp)
                    }
                    Text("+${rule.amount}", color = d.accent, fontSize = 13.sp, fontFamily = DaymarkFonts.mono)
                    if (rule.doneToday) Text("  今日已得", color = d.ink3, fontSize = 11.sp)
                }
            }
        }
    }
    MpCard { ComposableSingletonsMpScreenKt.noRechargePolicy(this) }
}

/**
 * Ledger pane: a direction filter above the paged transaction list. The list, its paging flags and
 * its errors all come from state, and the filter and paging buttons only call the store.
 */
@Composable
private fun ColumnScope.MpLedger(state: MpUiState, store: MpStore) {
    val d = LocalDaymark.current
    // Read once here and passed to every row, so all relative stamps in the list are computed
    // against the same time.
    val now = rememberNow()
    Segmented(
        MpDirection.entries.map { it.wire to it.label },
        state.direction.wire,
        { store.selectDirection(MpDirection.fromWire(it)) },
        Modifier.fillMaxWidth(),
        height = 32.dp,
    )
    // Order matters here. An error beats loading, loading beats an empty list, and so "还没有流水"
    // shows only once a load has finished with no error and no rows.
    when {
        state.txs.isEmpty() && state.txError != null ->
            EmptyState("没读到明细", state.txError, icon = DaymarkIcons.Warn, actionLabel = "重试", onAction = store::retryLedger)
        state.txs.isEmpty() && state.txLoading -> SkeletonBlock(Modifier.fillMaxWidth().height(160.dp), RoundedCornerShape(18.dp))
        state.txs.isEmpty() -> EmptyState("还没有流水", icon = DaymarkIcons.MarkPoint)
        else -> {
            MpCard {
                state.txs.forEachIndexed { i, tx ->
                    if (i > 0) Hairline(Modifier.padding(vertical = 10.dp))
                    TxRow(tx, now)
                }
            }
            // With rows already shown, a later error appears as one line under them instead of
            // replacing the list.
            state.txError?.let { Text(it, color = d.accent, fontSize = 11.5.sp) }
            // The button shows only while more pages are reported. Its spinner follows
            // txLoadingMore, not the first-page txLoading flag.
            if (state.txHasMore) GhostButton("加载更多", store::loadMore, Modifier.fillMaxWidth(), loading = state.txLoadingMore, height = 36.dp)
        }
    }
}

@Composable
private fun TxRow(tx: MpTx, now: Long) {
    val d = LocalDaymark.current
    // Only the exact string "in" counts as income. Any other direction gets a typographic minus
    // and the neutral colour, so an amount of 5 with direction "out" reads "−5".
    val income = tx.direction == "in"
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(tx.displayTitle, color = d.ink0, fontSize = 13.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // A revoked entry keeps its row, but its stamp gets a 已撤销 suffix and its amount is
            // struck through.
            Text(
                ledgerStamp(tx.createdAt, now) + if (tx.isRevoked) " · 已撤销" else "",
                color = d.ink2,
                fontSize = 11.sp,
            )
        }
        Text(
            (if (income) "+" else "−") + tx.amount,
            color = if (income) d.accent else d.ink1,
            fontSize = 14.sp,
            fontFamily = DaymarkFonts.mono,
            textDecoration = if (tx.isRevoked) TextDecoration.LineThrough else null,
        )
    }
}

/**
 * Shop pane. It shows the available balance, then product cards with redeem buttons, then the
 * user's order history. Each list has its own error, loading and empty states, and each retries
 * through its own store method.
 */
@Composable
private fun ColumnScope.MpShop(state: MpUiState, store: MpStore, onPick: (MpProduct) -> Unit) {
    val d = LocalDaymark.current
    val now = rememberNow()
    // The balance line is left out until a summary is loaded.
    state.summary?.let { Text("可用 ${it.balance} 迹点", color = d.ink2, fontSize = 12.sp) }
    when {
        state.products.isEmpty() && state.productsError != null ->
            EmptyState("没读到商品", state.productsError, icon = DaymarkIcons.Warn, actionLabel = "重试", onAction = store::retryProducts)
        state.products.isEmpty() && state.productsLoading -> SkeletonBlock(Modifier.fillMaxWidth().height(140.dp), RoundedCornerShape(18.dp))
        state.products.isEmpty() -> EmptyState("暂时没有可兑换的", icon = DaymarkIcons.MarkPoint)
        else -> state.products.forEach { p ->
            MpCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(p.title, color = d.ink0, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        if (p.subtitle.isNotBlank()) Text(p.subtitle, color = d.ink2, fontSize = 11.5.sp, maxLines = 2)
                        // For example, price 20 with a limited stock of 3 reads "20 迹点 · 剩 3", and
                        // an unlimited product reads "20 迹点 · 不限量".
                        Text(
                            "${p.price} 迹点 · " + if (p.unlimited) "不限量" else "剩 ${p.stock}",
                            color = d.ink1,
                            fontSize = 11.5.sp,
                            fontFamily = DaymarkFonts.mono,
                            modifier = Modifier.padding(top = 4.dp),
                        )
                    }
                    Spacer(Modifier.width(10.dp))
                    // Sold out is tested before the per-user limit, so a product that is both
                    // shows 已兑完. Only a product that passes both tests gets an active button,
                    // which spins while its id is being redeemed.
                    when {
                        p.soldOut -> GhostButton("已兑完", {}, enabled = false, height = 32.dp)
                        p.limitReached -> GhostButton("已达上限", {}, enabled = false, height = 32.dp)
                        else -> InkButton("兑换", { onPick(p) }, loading = state.redeemLoadingId == p.id, height = 32.dp)
                    }
                }
            }
        }
    }
    Text("我的兑换", color = d.ink0, fontSize = 14.sp, modifier = Modifier.padding(top = 8.dp))
    when {
        state.orders.isEmpty() && state.ordersError != null ->
            EmptyState("没读到兑换记录", state.ordersError, actionLabel = "重试", onAction = store::retryOrders)
        // Unlike products, orders have no skeleton: while the first load runs with nothing held,
        // this slot stays empty.
        state.orders.isEmpty() -> if (!state.ordersLoading) Text("还没有兑换过", color = d.ink3, fontSize = 12.sp)
        else -> {
            MpCard {
                state.orders.forEachIndexed { i, o ->
                    if (i > 0) Hairline(Modifier.padding(vertical = 10.dp))
                    OrderRow(o, now)
                }
            }
            // The load-more spinner reuses ordersLoading, the same flag as the first load, rather
            // than a separate paging flag.
            if (state.ordersHasMore) GhostButton("更多兑换记录", store::loadMoreOrders, Modifier.fillMaxWidth(), loading = state.ordersLoading, height = 36.dp)
        }
    }
}

/**
 * Orders always read as spending: a title, then the date stamp with the order number, and the
 * price with a minus sign.
 */
@Composable
private fun OrderRow(order: MpOrder, now: Long) {
    val d = LocalDaymark.current
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(order.title, color = d.ink0, fontSize = 13.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text("${ledgerStamp(order.createdAt, now)} · ${order.orderNo}", color = d.ink2, fontSize = 11.sp, fontFamily = DaymarkFonts.mono)
        }
        Text("−${order.price}", color = d.ink1, fontSize = 13.sp, fontFamily = DaymarkFonts.mono)
    }
}

/** Confirm sheet of a redeem; while the request runs it can't be dismissed. */
@Composable
private fun RedeemDialog(
    product: MpProduct,
    balance: Long?,
    busy: Boolean,
    error: String?,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    val d = LocalDaymark.current
    // Back and outside dismiss requests are dropped while busy, so the sheet stays until the
    // request answers.
    Dialog(onDismissRequest = { if (!busy) onDismiss() }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        // Platform default width is off, so this Box can cover the whole window with its own
        // scrim. pointerInput is keyed on busy so the tap handler restarts with the current value.
        Box(
            Modifier.fillMaxSize().background(d.scrim.copy(alpha = 0.42f)).pointerInput(busy) { dismissOnTap(busy, onDismiss) },
            contentAlignment = Alignment.Center,
        ) {
            // Width is capped at 340 dp and inset 28 dp on each side, so on narrow screens the
            // card shrinks rather than touching the edges.
            Column(
                Modifier.widthIn(max = 340.dp).padding(horizontal = 28.dp).clip(RoundedCornerShape(18.dp))
                    .background(d.paper1).border(1.dp, d.lineStrong, RoundedCornerShape(18.dp))
                    .pointerInput(Unit) { ignoreTaps() }.padding(22.dp),
            ) {
                Text("兑换「${product.title}」", color = d.ink0, fontSize = 17.sp, fontFamily = DaymarkFonts.display)
                Spacer(Modifier.height(10.dp))
                // With a price of 50 and a balance of 120 this reads 花 50 迹点，现有 120. With no
                // balance the second clause is dropped.
                Text(
                    "花 ${product.price} 迹点" + (balance?.let { "，现有 $it" } ?: ""),
                    color = d.ink1,
                    fontSize = 13.sp,
                )
                error?.let { Text(it, color = d.accent, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp)) }
                Spacer(Modifier.height(18.dp))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.End)) {
                    // Cancel is disabled while busy, matching the dismiss guard above, and confirm
                    // shows its spinner for the same period.
                    GhostButton("取消", onDismiss, enabled = !busy, height = 36.dp)
                    InkButton("确认兑换", onConfirm, loading = busy, height = 36.dp)
                }
            }
        }
    }
}

/**
 * Shared card frame: full width, 18 dp rounded corners, a paper fill, a 1 dp line border and 16 dp
 * inner padding. The content lays out as a column, so every pane's cards look alike.
 */
@Composable
private fun MpCard(content: @Composable ColumnScope.() -> Unit) {
    val d = LocalDaymark.current
    val shape = RoundedCornerShape(18.dp)
    Column(Modifier.fillMaxWidth().clip(shape).background(d.paper1).border(1.dp, d.line, shape).padding(16.dp), content = content)
}

/** One line of the wallet's policy: an icon, a title and a note; a positive line is tinted. */
@Composable
internal fun PolicyRow(icon: ImageVector, title: String, subtitle: String, positive: Boolean) {
    val d = LocalDaymark.current
    Row(verticalAlignment = Alignment.Top) {
        // The row aligns to the top, so the icon is nudged down 2 dp to sit level with the first
        // line of the title.
        Icon(icon, null, Modifier.padding(top = 2.dp).size(15.dp), if (positive) d.accent else d.ink3)
        Spacer(Modifier.width(10.dp))
        Column {
            Text(title, color = d.ink0, fontSize = 13.5.sp)
            Text(subtitle, color = d.ink2, fontSize = 11.5.sp, modifier = Modifier.padding(top = 2.dp))
        }
    }
}
