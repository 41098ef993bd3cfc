/*
 * Holds the immutable snapshot of the template market screen: the chosen tab, group and sort, the
 * loaded items and their paging cursor, loading flags, and error or notice messages for list loads
 * and per-item actions.
 */
package plan.jiyiho.cn.daymark.ui.market

import plan.jiyiho.cn.daymark.domain.MarketTemplate

data class TemplateMarketUiState(
  val accountKey: String = "",
  val signedIn: Boolean = false,
  val tab: String = "official",
  val group: String = "",
  val sort: String = "new",
  val items: List<MarketTemplate> = emptyList(),
  val loading: Boolean = false,
  val loadingMore: Boolean = false,
  val silent: Boolean = false,
  val error: String? = null,
  val actionBusyId: Long = 0L,
  val actionError: String? = null,
  val actionNotice: String? = null,
  val nextBefore: Long = 0L,
  val hasMore: Boolean = false,
)
