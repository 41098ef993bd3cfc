/*
 * Bundles a cached summary, which may be null, with transaction, rule and product lists read back
 * from disk.
 */
package plan.jiyiho.cn.daymark.ui.mp

import plan.jiyiho.cn.daymark.domain.MpProduct
import plan.jiyiho.cn.daymark.domain.MpRule
import plan.jiyiho.cn.daymark.domain.MpSummary
import plan.jiyiho.cn.daymark.domain.MpTx

internal data class MpSnapshot(
  val summary: MpSummary?,
  val txs: List<MpTx>,
  val rules: List<MpRule>,
  val products: List<MpProduct>,
)
