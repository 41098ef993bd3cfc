/*
 * Loads paged template lists, either the public market or the signed-in user's published
 * templates, and exposes them as a StateFlow of TemplateMarketUiState. open and the filter setters
 * first show a cached snapshot for the current account and filter, then call loadPage to refresh
 * the first page quietly. loadPage records the account, tab, group and sort when it starts and
 * discards any reply that arrives after they change. Every load and action runs in one main-thread
 * scope and writes state and the snapshot cache there, and dispose cancels that scope.
 */
package plan.jiyiho.cn.daymark.ui.market

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import plan.jiyiho.cn.daymark.data.account.AccountStore
import plan.jiyiho.cn.daymark.data.account.ApiException
import plan.jiyiho.cn.daymark.data.account.TemplateMarketApi

/**
 * 模板广场 / 我的已发布 通用 store:SWR + 分页 + 失败回退逻辑都收口在这一处。
 *
 * - [open] 入口统一:账号变化或第一次进入时先用缓存 snapshot,再静默同步第一页。
 * - 每个 (tab, group, sort) [或 mine 的 group] 组合一份 snapshot。
 * - [loadPage] 普通 / append 失败保留旧数据;silent (第一页) 失败不报错,等下次同步重试。
 */
class TemplateMarketStore(
    context: Context,
    private val api: TemplateMarketApi = TemplateMarketApi(),
    /** true = 「我的已发布」;false = 广场。mine 只按 group 取数,不传 tab 与 sort。 */
    private val mine: Boolean = false,
) {
    private val appContext = context.applicationContext
    private val accountStore = AccountStore(appContext)
    /**
     * Main.immediate keeps every state read and write on the main thread, so the stale-reply
     * checks in loadPage compare against a consistent state.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private val _state = MutableStateFlow(TemplateMarketUiState())
    val state: StateFlow<TemplateMarketUiState> = _state

    /** 进入页面:账号变了就重置列表状态(保留 tab/group/sort)并重新 hydrate;
     *  首次 hydrate 时有缓存就先显示,再静默刷新第一页。 */
    fun open(tab: String = _state.value.tab) {
        val account = accountStore.load()
        val nextKey = account?.user?.uid.orEmpty()
        // A changed uid, including signing in or out, counts as an account switch and clears the
        // list.
        val switched = _state.value.accountKey != nextKey
        if (switched) {
            // Reset so the snapshot cache is read again under the new account's key.
            hydrated = false
            // 保留用户已选 tab/group/sort(用户偏好);facade(items/loading/error/nextBefore/hasMore)清空
            _state.value = TemplateMarketUiState(
                accountKey = nextKey,
                tab = _state.value.tab,
                group = _state.value.group,
                sort = _state.value.sort,
            )
        }
        if (_state.value.tab != tab) {
            // Only the list and paging fields are cleared here; the loading flags are left for
            // loadPage to set.
            _state.value = _state.value.copy(tab = tab, items = emptyList(), error = null, nextBefore = 0L, hasMore = false)
        }
        _state.value = _state.value.copy(signedIn = !account?.token.isNullOrBlank())

        // SWR:首次 hydrate 时有缓存就立即显示 + 静默拉一页刷新;
        // 否则 items 为空走普通加载,非空则静默刷新。
        if (!hydrated) {
            hydrated = true
            // The snapshot is applied only when the list is empty, for example right after an
            // account switch or tab change; otherwise control falls through to a silent refresh of
            // the visible list.
            MarketSnapshotCache.read(keyOf(_state.value))?.let { snapshot ->
                if (_state.value.items.isEmpty()) {
                    _state.value = _state.value.copy(items = snapshot.items, nextBefore = snapshot.nextBefore, hasMore = snapshot.hasMore)
                    loadPage(append = false, silent = true)
                    return
                }
            }
        }
        if (_state.value.items.isEmpty()) {
            loadPage(append = false, silent = false)
        } else {
            loadPage(append = false, silent = true)
        }
    }

    /**
     * True once open has consulted the snapshot cache for the current account; open clears it on
     * an account switch.
     */
    private var hydrated = false

    /** 切 tab,重置翻页。 */
    fun selectTab(tab: String) = changeFilter(tab = tab, group = _state.value.group, sort = _state.value.sort)

    /** 切分组,重置翻页。 */
    fun selectGroup(group: String) = changeFilter(tab = _state.value.tab, group = group, sort = _state.value.sort)

    /** 切排序([SORT_HOT] / [SORT_NEW]),重置翻页。 */
    fun selectSort(sort: String) = changeFilter(tab = _state.value.tab, group = _state.value.group, sort = sort)

    private fun changeFilter(tab: String, group: String, sort: String) {
        val s = _state.value
        // Picking the already active filter does nothing, so no reload is started.
        if (s.tab == tab && s.group == group && s.sort == sort) return
        val cleaned = s.copy(
            tab = tab,
            group = group,
            sort = sort,
            items = emptyList(),
            loading = false,
            loadingMore = false,
            silent = false,
            error = null,
            nextBefore = 0L,
            hasMore = false,
        )
        _state.value = cleaned
        // The key is built from the cleaned state, so the lookup uses the new filter.
        val cached = MarketSnapshotCache.read(keyOf(cleaned))
        if (cached != null) {
            _state.value = _state.value.copy(items = cached.items, nextBefore = cached.nextBefore, hasMore = cached.hasMore)
            loadPage(append = false, silent = true)
        } else {
            loadPage(append = false, silent = false)
        }
    }

    fun loadMore() {
        val s = _state.value
        // Stops overlapping loads and paging past the last page.
        if (s.loading || s.loadingMore || !s.hasMore) return
        loadPage(append = true, silent = false)
    }

    fun refresh() = loadPage(append = false, silent = false)

    /** 下架一条模板,成功后静默刷新列表。 */
    fun takeDown(templateId: Long) {
        // A non-zero actionBusyId means an action is running, so only one takedown runs at a time.
        if (_state.value.actionBusyId != 0L) return
        val token = currentToken() ?: return
        _state.value = _state.value.copy(actionBusyId = templateId, actionError = null, actionNotice = null)
        scope.launch {
            try {
                val msg = api.takedown(token, templateId)
                _state.value = _state.value.copy(actionBusyId = 0L, actionNotice = msg)
                // A silent reload updates the list without a spinner and without replacing the
                // notice.
                loadPage(append = false, silent = true)
            } catch (e: Throwable) {
                _state.value = _state.value.copy(actionBusyId = 0L, actionError = messageOf(e))
            }
        }
    }

    fun clearActionMessage() {
        _state.value = _state.value.copy(actionError = null, actionNotice = null)
    }

    /** 只在已经载过(items 非空)时静默同步。 */
    fun sync() {
        // An empty list means nothing was loaded yet, so open or refresh has to do the first load.
        if (_state.value.items.isNotEmpty()) loadPage(append = false, silent = true)
    }

    fun dispose() {
        scope.cancel()
    }

    private fun currentToken(): String? = accountStore.load()?.token?.takeIf { it.isNotBlank() }

    private fun loadPage(append: Boolean, silent: Boolean) {
        val s = _state.value
        val tab = s.tab
        val group = s.group
        val sort = s.sort
        val accountKey = s.accountKey
        // The cursor is zero for a first page and the previous page's nextBefore when appending.
        val before = if (append) s.nextBefore else 0L
        _state.value = s.copy(
            loading = s.loading || (!append && !silent),
            loadingMore = append,
            silent = silent && !append,
            error = null,
        )
        // 广场不带 token 也能拉;「我的已发布」需要 token,没有就只收起加载状态。
        val token = currentToken()
        // Without a token the mine request cannot be made, so only the flags set above are undone.
        if (mine && token == null) {
            _state.value = _state.value.copy(loading = false, loadingMore = false, silent = false)
            return
        }
        scope.launch {
            try {
                // For mine the token is non-null here because of the check above; the market call
                // may pass null.
                val page = if (mine) api.mine(token!!, group, before) else api.list(token, tab, group, sort, before)
                // The response is dropped if the account, tab, group or sort changed while the request
                // was in flight; otherwise a late reply would overwrite another filter's list.
                val current = _state.value
                // 筛选已经变了,旧结果就丢
                if (current.accountKey != accountKey || current.tab != tab || current.group != group || current.sort != sort) return@launch
                val batch = page.templates
                if (append) {
                    // append 按 id 去重保序。
                    val merged = (current.items + batch).distinctBy { it.id }
                    // A full page means more may follow, for example 20 items give hasMore true
                    // and 13 give false.
                    _state.value = current.copy(items = merged, loadingMore = false, error = null, nextBefore = page.nextBefore, hasMore = batch.size >= PAGE_SIZE)
                    // keyOf reads only the account and filter fields, so the merged items in the
                    // copy do not change the key.
                    MarketSnapshotCache.write(keyOf(current.copy(items = merged)), merged, page.nextBefore, batch.size >= PAGE_SIZE)
                } else if (silent) {
                    // 1) 前 20 条(第一页)由 server 结果替换;
                    // 2) 把 current 剩余去掉 server 已回的 id;
                    // 3) 拼 server + 剩余去重(id 不重复即可)。
                    val fresh = batch.map { it.id }.toSet()
                    // Example: 45 items shown and the server returns 20; items 21 to 45 are kept
                    // unless their id is among the 20, giving at most 45 items with the new first
                    // page on top.
                    val restOfCurrent = current.items.drop(PAGE_SIZE).filterNot { it.id in fresh }
                    val reconciled = (batch + restOfCurrent).distinctBy { it.id }
                    _state.value = current.copy(items = reconciled, silent = false, error = null)
                    // nextBefore and hasMore keep their current values because the refresh only
                    // replaced the first page.
                    MarketSnapshotCache.write(keyOf(current), reconciled, current.nextBefore, current.hasMore)
                } else {
                    // A visible first-page load replaces the whole list and restarts paging from
                    // this page's cursor.
                    _state.value = current.copy(items = batch, loading = false, silent = false, error = null, nextBefore = page.nextBefore, hasMore = batch.size >= PAGE_SIZE)
                    MarketSnapshotCache.write(keyOf(current), batch, page.nextBefore, batch.size >= PAGE_SIZE)
                }
            } catch (e: Throwable) {
                val current = _state.value
                // Failures for a filter or account that is no longer shown are ignored, like stale
                // successes.
                if (current.accountKey != accountKey || current.tab != tab || current.group != group || current.sort != sort) return@launch
                if (silent) {
                    // A silent failure keeps the old list and shows no error; the next sync or
                    // open tries again.
                    _state.value = current.copy(silent = false)
                } else {
                    _state.value = current.copy(loading = false, loadingMore = false, error = messageOf(e))
                }
            }
        }
    }

    /**
     * Mine keys omit tab and sort because mine requests only use group.
     */
    private fun keyOf(state: TemplateMarketUiState): String = if (mine) {
        "${state.accountKey}|mine|${state.group}"
    } else {
        "${state.accountKey}|${state.tab}|${state.group}|${state.sort}"
    }

    /**
     * Falls back to a generic message for API errors and a connectivity hint for other errors when
     * the exception has no message.
     */
    private fun messageOf(error: Throwable): String = if (error is ApiException) {
        error.message ?: "请求没成功"
    } else {
        error.message ?: "网络不通，检查一下连接"
    }

    companion object {
        /**
         * Used both for the hasMore check and for how many leading items a silent refresh
         * replaces.
         */
        private const val PAGE_SIZE = 20

        /** 排序取值。 */
        const val SORT_HOT = "hot"
        const val SORT_NEW = "new"
    }
}
