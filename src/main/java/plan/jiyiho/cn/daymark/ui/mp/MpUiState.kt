/*
 * Holds the whole screen state as one immutable value, and its defaults describe a signed-out user
 * on the HOME tab with nothing loaded. Each data area (summary, transactions, products, orders and
 * rules) has its own loading flag and nullable error, so each can be loading or failed without
 * affecting the others. As a data class it provides copy() for deriving changed states.
 */
package plan.jiyiho.cn.daymark.ui.mp

import plan.jiyiho.cn.daymark.domain.MpCheckin
import plan.jiyiho.cn.daymark.domain.MpDirection
import plan.jiyiho.cn.daymark.domain.MpOrder
import plan.jiyiho.cn.daymark.domain.MpProduct
import plan.jiyiho.cn.daymark.domain.MpRedeem
import plan.jiyiho.cn.daymark.domain.MpRule
import plan.jiyiho.cn.daymark.domain.MpSummary
import plan.jiyiho.cn.daymark.domain.MpTx

/**
 * Transactions and orders page with a Long cursor (nextBefore, default 0) plus a hasMore flag.
 * Transactions also track loadingMore apart from the first load. Redemption progress is a nullable
 * Long id rather than a Boolean.
 */
data class MpUiState(
    val accountKey: String = "",
    val signedIn: Boolean = false,
    val tab: MpTab = MpTab.HOME,
    val summary: MpSummary? = null,
    val summaryLoading: Boolean = false,
    val summaryError: String? = null,
    val txs: List<MpTx> = emptyList(),
    val direction: MpDirection = MpDirection.ALL,
    val txLoading: Boolean = false,
    val txLoadingMore: Boolean = false,
    val txError: String? = null,
    val txNextBefore: Long = 0L,
    val txHasMore: Boolean = false,
    val products: List<MpProduct> = emptyList(),
    val productsLoading: Boolean = false,
    val productsError: String? = null,
    val orders: List<MpOrder> = emptyList(),
    val ordersLoading: Boolean = false,
    val ordersError: String? = null,
    val ordersNextBefore: Long = 0L,
    val ordersHasMore: Boolean = false,
    val rules: List<MpRule> = emptyList(),
    val rulesLoading: Boolean = false,
    val rulesError: String? = null,
    val checkinLoading: Boolean = false,
    val checkinError: String? = null,
    val lastCheckin: MpCheckin? = null,
    val redeemLoadingId: Long? = null,
    val redeemError: String? = null,
    val lastRedeem: MpRedeem? = null,
)
