/*
 * Immutable template-detail state: an optional template, loading and busy flags, and optional
 * error text.
 */
package plan.jiyiho.cn.daymark.domain

data class TemplateDetailState(
  val template: MarketTemplate? = null,
  val loading: Boolean = false,
  val error: String? = null,
  val busy: Boolean = false,
)
