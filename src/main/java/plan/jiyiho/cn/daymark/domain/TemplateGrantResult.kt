/*
 * Pairs a market template with its access state and an optional file string.
 */
package plan.jiyiho.cn.daymark.domain

data class TemplateGrantResult(
  val template: MarketTemplate,
  val accessState: TemplateAccessState,
  val file: String? = null,
)
