/*
 * Keeps one observable MpUiState for an account's points screen: summary, a paged ledger filtered
 * by direction, products, paged orders and rules, plus the check-in and redeem actions. Callers
 * start with open(accountKey). It reads the token from AccountStore, shows any cached snapshot,
 * then calls refresh. Each loader sets its loading flag, calls MpApi in a coroutine and writes the
 * result or an error message back into the state flow. Most loaders remember the account they
 * started for and drop late answers. Successful loads save summary, ledger, products and rules
 * through MpSnapshotStore; the JSON helpers at the end write and read those models.
 */
package plan.jiyiho.cn.daymark.ui.mp

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import plan.jiyiho.cn.daymark.data.account.AccountStore
import plan.jiyiho.cn.daymark.data.account.ApiException
import plan.jiyiho.cn.daymark.data.account.MpApi
import plan.jiyiho.cn.daymark.domain.MpDirection
import plan.jiyiho.cn.daymark.domain.MpProduct
import java.util.UUID
import plan.jiyiho.cn.daymark.domain.MpRule
import plan.jiyiho.cn.daymark.domain.MpSummary
import plan.jiyiho.cn.daymark.domain.MpTx

/**
 * Coroutines run on Main.immediate, so every state write from a launched block happens on the main
 * thread; the plain map and var fields have no other guard.
 */
class MpStore(
    context: Context,
    private val api: MpApi = MpApi()
) {
    private val appContext = context.applicationContext
    /**
     * Read again on every currentToken call, so a sign-out elsewhere shows up at the next action.
     */
    private val accountStore = AccountStore(appContext)
    private val cache = MpSnapshotStore(appContext)
    // Snapshot writes share one temp file: they run one at a time, in the order they were asked.
    private val cacheWrites = Dispatchers.IO.limitedParallelism(1)
    /**
     * SupervisorJob keeps one failed request from cancelling its siblings. Main.immediate runs a
     * launched block at once, up to its first suspension, when the caller is already on the main
     * thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val _state = MutableStateFlow(MpUiState())

    val state: StateFlow<MpUiState> = _state
    /**
     * Maps a product id to the request id used to redeem it. An entry stays after a failed attempt
     * and is removed on success or when the account changes.
     */
    private val redeemRequests = mutableMapOf<Long, String>()
    /**
     * The account whose snapshot has already been read, so the disk cache is read once per account
     * and not on every open.
     */
    private var hydratedKey: String? = null

    /**
     * Switching accounts resets the whole state but the tab. For example, moving from "a" to "b"
     * on the ledger tab gives a fresh MpUiState with accountKey "b" and that tab.
     */
    fun open(accountKey: String) {
        val current = _state.value
        if (current.accountKey != accountKey) {
            hydratedKey = null
            redeemRequests.clear()
            _state.value = MpUiState(
                accountKey = accountKey,
                tab = current.tab
            )
        }
        val token = currentToken()
        // signedIn is worked out again on every open, even when the account did not change.
        _state.value = _state.value.copy(signedIn = token != null)
        if (token == null) {
            // Signed out: data and errors are cleared, but accountKey, tab, direction and the
            // loading flags are kept, and nothing is loaded.
            _state.value = _state.value.copy(
                summary = null,
                summaryError = null,
                txs = emptyList(),
                txError = null,
                products = emptyList(),
                productsError = null,
                orders = emptyList(),
                ordersError = null,
                rules = emptyList(),
                rulesError = null
            )
            return
        }

        // Show the cached snapshot once per account until fresh data arrives.
        if (hydratedKey != accountKey) {
            hydratedKey = accountKey
            val snapshot = cache.read(accountKey)
            // The snapshot is used only while no summary or ledger is on screen. Orders are not
            // part of the snapshot, so they appear only after the network answers.
            if (snapshot != null &&
                _state.value.summary == null &&
                _state.value.txs.isEmpty()
            ) {
                _state.value = _state.value.copy(
                    summary = snapshot.summary,
                    txs = snapshot.txs,
                    products = snapshot.products,
                    rules = snapshot.rules
                )
            }
        }
        refresh()
    }

    fun dispose() {
        scope.cancel()
    }

    /**
     * Summary and products skip if a load is already in flight. The ledger and orders always
     * restart from their first page. Rules are fetched only while the list is empty, so refresh
     * never reloads rules once they are there.
     */
    fun refresh() {
        val token = currentToken() ?: return
        loadSummary(token)
        loadLedger(token, _state.value.direction, append = false)
        loadProducts(token)
        loadOrders(token, append = false)
        if (_state.value.rules.isEmpty() && !_state.value.rulesLoading) loadRules(token)
    }

    fun selectTab(tab: MpTab) {
        if (_state.value.tab == tab) return
        _state.value = _state.value.copy(tab = tab)
    }

    fun selectDirection(direction: MpDirection) {
        // Choosing the direction already shown does nothing, unless the ledger has an error; then
        // it acts as a retry.
        if (_state.value.direction == direction && _state.value.txError == null) return
        // The list and paging are cleared before the load, so rows from the old direction never
        // mix with the new page.
        _state.value = _state.value.copy(
            direction = direction,
            txs = emptyList(),
            txLoading = false,
            txLoadingMore = false,
            txNextBefore = 0,
            txHasMore = false,
            txError = null
        )
        currentToken()?.let { loadLedger(it, direction, append = false) }
    }

    fun retryLedger() {
        val direction = _state.value.direction
        val token = currentToken() ?: return
        loadLedger(token, direction, append = false)
    }

    fun retryRules() {
        val token = currentToken() ?: return
        loadRules(token)
    }

    fun retryProducts() {
        val token = currentToken() ?: return
        loadProducts(token)
    }

    fun retryOrders() {
        val token = currentToken() ?: return
        loadOrders(token, append = false)
    }

    fun loadMore() {
        val current = _state.value
        // Paging is refused while any ledger load runs or when the last page said there is nothing
        // more.
        if (current.txLoading || current.txLoadingMore || !current.txHasMore) return
        val token = currentToken() ?: return
        loadLedger(token, current.direction, append = true)
    }

    fun loadMoreOrders() {
        val current = _state.value
        if (current.ordersLoading || !current.ordersHasMore) return
        val token = currentToken() ?: return
        loadOrders(token, append = true)
    }

    fun redeem(product: MpProduct) {
        val current = _state.value
        // Only one redeem runs at a time across all products; a second tap on any product is
        // ignored until the first ends.
        if (current.redeemLoadingId != null) return
        val token = currentToken() ?: return
        val productId = product.id
        // The same request id is reused for a product until a redeem succeeds.
        val rid = redeemRequests.getOrPut(productId) {
            // A random UUID with the hyphens taken out, 32 hex characters.
            UUID.randomUUID().toString().replace("-", "")
        }
        _state.value = current.copy(
            redeemLoadingId = productId,
            redeemError = null
        )
        scope.launch {
            try {
                val redeem = api.redeem(token, productId, rid)
                // Removing the id means the next redeem of this product makes a new one. A failure
                // skips this, so a retry sends the same id again.
                redeemRequests.remove(productId)
                val latestSummary = _state.value.summary
                _state.value = _state.value.copy(
                    summary = latestSummary?.copy(balance = redeem.balance),
                    lastRedeem = redeem,
                    redeemLoadingId = null,
                    redeemError = null
                )
                // The redeem changes the balance, ledger, stock and orders, so all four are
                // reloaded. persist then saves the state with the patched balance before those
                // loads come back.
                loadSummary(token)
                loadLedger(token, _state.value.direction, append = false)
                loadProducts(token)
                loadOrders(token, append = false)
                persist()
            } catch (error: Throwable) {
                _state.value = _state.value.copy(
                    redeemLoadingId = null,
                    redeemError = error.messageOf()
                )
            }
        }
    }

    /**
     * lastRedeem is a one-shot result; the UI clears it here once shown.
     */
    fun consumeRedeemResult() {
        _state.value = _state.value.copy(lastRedeem = null)
    }

    fun clearRedeemError() {
        if (_state.value.redeemError == null) return
        _state.value = _state.value.copy(redeemError = null)
    }

    fun checkin() {
        val current = _state.value
        // A check-in already in flight blocks another; the token check comes after, so signed-out
        // taps change nothing.
        if (current.checkinLoading) return
        val token = currentToken() ?: return
        _state.value = current.copy(
            checkinLoading = true,
            checkinError = null
        )
        scope.launch {
            try {
                val result = api.checkin(token)
                val latestSummary = _state.value.summary
                _state.value = _state.value.copy(
                    summary = latestSummary?.copy(
                        balance = result.balance,
                        checkedInToday = true
                    ),
                    lastCheckin = if (result.already) null else result,
                    checkinLoading = false,
                    checkinError = null
                )
                if (!result.already) {
                    // The answer has no streak or totals; the summary brings them.
                    loadSummary(token)
                    loadLedger(token, _state.value.direction, append = false)
                }
            } catch (error: Throwable) {
                _state.value = _state.value.copy(
                    checkinLoading = false,
                    checkinError = error.messageOf()
                )
            }
        }
    }

    fun consumeCheckinResult() {
        _state.value = _state.value.copy(lastCheckin = null)
    }

    /**
     * A missing account or a blank token both count as signed out, and every public action stops
     * on null.
     */
    private fun currentToken(): String? = accountStore.load()?.token?.takeIf { it.isNotBlank() }

    private fun loadSummary(token: String) {
        // Single flight: a call while the summary loads is dropped, so the result of the earlier
        // call stands.
        if (_state.value.summaryLoading) return
        _state.value = _state.value.copy(
            summaryLoading = true
        )
        // The account is captured before launching; an answer arriving after open switched
        // accounts is thrown away, result or error.
        val accountKey = _state.value.accountKey
        scope.launch {
            try {
                val summary = api.summary(token)
                if (_state.value.accountKey != accountKey) return@launch
                _state.value = _state.value.copy(
                    summary = summary,
                    summaryLoading = false,
                    summaryError = null
                )
                persist()
            } catch (error: Throwable) {
                if (_state.value.accountKey != accountKey) return@launch
                _state.value = _state.value.copy(
                    summaryLoading = false,
                    summaryError = error.messageOf()
                )
            }
        }
    }

    /**
     * before is 0 for the first page. When appending it is the cursor from the last page, e.g.
     * txNextBefore 1200 asks for the page before 1200. There is no in-flight guard here;
     * selectDirection and loadMore do their own checks.
     */
    private fun loadLedger(token: String, direction: MpDirection, append: Boolean) {
        val before = if (append) _state.value.txNextBefore else 0L
        _state.value = _state.value.copy(
            txLoading = !append,
            txLoadingMore = append,
            txError = null
        )
        val accountKey = _state.value.accountKey
        scope.launch {
            try {
                val page = api.transactions(token, direction, before)
                val current = _state.value
                // Ignore pages for another account or a direction that is no longer selected.
                if (current.accountKey != accountKey || current.direction != direction) return@launch
                val merged = if (append) {
                    (current.txs + page.list).distinctBy { it.txNo }
                } else {
                    page.list
                }
                _state.value = current.copy(
                    txs = merged,
                    txNextBefore = page.nextBefore,
                    txHasMore = page.hasMore,
                    txLoading = false,
                    txLoadingMore = false,
                    txError = null
                )
                persist()
            } catch (error: Throwable) {
                val current = _state.value
                // An error for another account or a direction that is no longer selected is dropped
                // too, so it never shows against the new list.
                if (current.accountKey != accountKey || current.direction != direction) return@launch
                _state.value = current.copy(
                    txLoading = false,
                    txLoadingMore = false,
                    txError = error.messageOf()
                )
            }
        }
    }

    private fun loadProducts(token: String) {
        // Single flight like the summary, so refresh and a retry during a load make one request
        // only.
        if (_state.value.productsLoading) return
        _state.value = _state.value.copy(
            productsLoading = true,
            productsError = null
        )
        val accountKey = _state.value.accountKey
        scope.launch {
            try {
                val products = api.products(token)
                if (_state.value.accountKey != accountKey) return@launch
                _state.value = _state.value.copy(
                    products = products,
                    productsLoading = false,
                    productsError = null
                )
                persist()
            } catch (error: Throwable) {
                if (_state.value.accountKey != accountKey) return@launch
                _state.value = _state.value.copy(
                    productsLoading = false,
                    productsError = error.messageOf()
                )
            }
        }
    }

    private fun loadOrders(token: String, append: Boolean) {
        // The cursor is read before the guard; a non-append call always runs, even while an append
        // is loading.
        val before = if (append) _state.value.ordersNextBefore else 0L
        if (append && (_state.value.ordersLoading || !_state.value.ordersHasMore)) return
        _state.value = _state.value.copy(
            ordersLoading = true,
            ordersError = null
        )
        val accountKey = _state.value.accountKey
        scope.launch {
            try {
                val page = api.orders(token, before)
                val current = _state.value
                if (current.accountKey != accountKey) return@launch
                // Appended pages are merged by orderNo, keeping the first copy, so the list is not
                // doubled. Orders are never passed to persist.
                val merged = if (append) {
                    (current.orders + page.list).distinctBy { it.orderNo }
                } else {
                    page.list
                }
                _state.value = current.copy(
                    orders = merged,
                    ordersNextBefore = page.nextBefore,
                    ordersHasMore = page.hasMore,
                    ordersLoading = false,
                    ordersError = null
                )
            } catch (error: Throwable) {
                if (_state.value.accountKey != accountKey) return@launch
                _state.value = _state.value.copy(
                    ordersLoading = false,
                    ordersError = error.messageOf()
                )
            }
        }
    }

    private fun loadRules(token: String) {
        // A second call while rules load is dropped; refresh also checks rulesLoading before
        // calling here.
        if (_state.value.rulesLoading) return
        _state.value = _state.value.copy(
            rulesLoading = true,
            rulesError = null
        )
        scope.launch {
            try {
                val rules = api.rules(token)
                _state.value = _state.value.copy(
                    rules = rules,
                    rulesLoading = false,
                    rulesError = null
                )
                persist()
            } catch (error: Throwable) {
                _state.value = _state.value.copy(
                    rulesLoading = false,
                    rulesError = error.messageOf()
                )
            }
        }
    }

    /**
     * The state is read once, before the launch, so the write saves that moment even if the state
     * changes while it waits.
     */
    private fun persist() {
        val state = _state.value
        // A blank account key has no cache slot. A state with no summary, ledger, rules or
        // products is not saved, so an empty state never replaces a good snapshot.
        val accountKey = state.accountKey.takeIf { it.isNotBlank() } ?: return
        if (
            state.summary == null &&
            state.txs.isEmpty() &&
            state.rules.isEmpty() &&
            state.products.isEmpty()
        ) {
            return
        }
        // Through cacheWrites, so later saves finish after earlier ones and the last one asked for
        // is the one on disk.
        scope.launch(cacheWrites) {
            // A missing summary is written as an empty object. summaryFromJson reads that back as
            // zeros and false.
            cache.write(
                accountKey,
                JSONObject()
                    .put("schemaVersion", MpSnapshotStore.SCHEMA_VERSION)
                    .put("summary", state.summary?.toJson() ?: JSONObject())
                    .put("tx", JSONArray(state.txs.map { it.toJson() }))
                    .put("rules", JSONArray(state.rules.map { it.toJson() }))
                    .put("products", JSONArray(state.products.map { it.toJson() }))
            )
        }
    }

    /**
     * Uses the exception's own message when it has one. Otherwise an ApiException gets a fixed
     * failed-request text and any other error a fixed connection text.
     */
    private fun Throwable.messageOf(): String =
        when (this) {
            is ApiException -> message ?: "请求没成功"
            else -> message ?: "网络不通，检查一下连接"
        }
}

// ===== JSON read/write per model =====

private fun MpSummary.toJson(): JSONObject {
    // The keys must match summaryFromJson, which reads the same six fields.
    return JSONObject()
        .put("balance", balance)
        .put("totalEarned", totalEarned)
        .put("totalSpent", totalSpent)
        .put("checkedInToday", checkedInToday)
        .put("checkinAmount", checkinAmount)
        .put("streakDays", streakDays)
}

/**
 * opt readers give 0 or false for missing or mistyped keys, so an empty object gives an all-zero
 * summary instead of throwing.
 */
internal fun summaryFromJson(json: JSONObject): MpSummary {
    return MpSummary(
        balance = json.optLong("balance"),
        totalEarned = json.optLong("totalEarned"),
        totalSpent = json.optLong("totalSpent"),
        checkedInToday = json.optBoolean("checkedInToday"),
        checkinAmount = json.optLong("checkinAmount"),
        streakDays = json.optLong("streakDays")
    )
}

private fun MpTx.toJson(): JSONObject {
    return JSONObject()
        .put("txNo", txNo)
        .put("direction", direction)
        .put("kind", kind)
        .put("amount", amount)
        .put("title", title)
        .put("status", status)
        .put("createdAt", createdAt)
        .put("bizKey", bizKey)
}

internal fun txFromJson(json: JSONObject): MpTx? {
    // ifBlank is inline, so its return leaves txFromJson: a missing or blank txNo returns null and
    // lets the caller skip the row.
    val txNo = json.optString("txNo").ifBlank { return null }
    return MpTx(
        txNo = txNo,
        direction = json.optString("direction"),
        kind = json.optString("kind"),
        amount = json.optLong("amount"),
        title = json.optString("title"),
        status = json.optString("status"),
        createdAt = json.optLong("createdAt"),
        bizKey = json.optString("bizKey")
    )
}

/**
 * Written under the same keys ruleFromJson reads back.
 */
private fun MpRule.toJson(): JSONObject {
    return JSONObject()
        .put("key", key)
        .put("title", title)
        .put("family", family)
        .put("amount", amount)
        .put("dailyCap", dailyCap)
        .put("doneToday", doneToday)
}

internal fun ruleFromJson(json: JSONObject): MpRule? {
    // A rule without a key is rejected the same way, since a missing key reads as an empty string.
    val key = json.optString("key").ifBlank { return null }
    return MpRule(
        key = key,
        title = json.optString("title"),
        family = json.optString("family"),
        amount = json.optLong("amount"),
        dailyCap = json.optInt("dailyCap"),
        doneToday = json.optBoolean("doneToday")
    )
}

/**
 * Every product field is written; productFromJson rebuilds the product from these keys.
 */
private fun MpProduct.toJson(): JSONObject {
    return JSONObject()
        .put("id", id)
        .put("sku", sku)
        .put("kind", kind)
        .put("title", title)
        .put("subtitle", subtitle)
        .put("cover", cover)
        .put("detail", detail)
        .put("price", price)
        .put("durationDays", durationDays)
        .put("stock", stock)
        .put("soldOut", soldOut)
        .put("perUserLimit", perUserLimit)
        .put("sortOrder", sortOrder)
        .put("myCount", myCount)
}

internal fun productFromJson(json: JSONObject): MpProduct? {
    // A missing, zero or negative id returns null. optLong gives 0 for a missing key, so such
    // entries are dropped.
    val id = json.optLong("id").takeIf { it > 0L } ?: return null
    return MpProduct(
        id = id,
        sku = json.optString("sku"),
        kind = json.optString("kind"),
        title = json.optString("title"),
        subtitle = json.optString("subtitle"),
        cover = json.optString("cover"),
        detail = json.optString("detail"),
        price = json.optLong("price"),
        durationDays = json.optInt("durationDays"),
        stock = json.optInt("stock"),
        soldOut = json.optBoolean("soldOut"),
        perUserLimit = json.optInt("perUserLimit"),
        sortOrder = json.optInt("sortOrder"),
        myCount = json.optInt("myCount")
    )
}
