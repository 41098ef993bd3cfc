package plan.jiyiho.cn.daymark.ui.mp

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import plan.jiyiho.cn.daymark.ui.icons.DaymarkIcons

/**
 * Lambda memoization class to avoid recreating instances of FunctionN types when we can prove they
 * don't capture anything.
 */
internal object ComposableSingletonsMpScreenKt {
  /**
   * The lambda captures nothing, so this single instance is reused rather than rebuilt on each
   * recomposition.
   */
  val noRechargePolicy: @Composable ColumnScope.() -> Unit = {
    PolicyRow(
      DaymarkIcons.check,
      "只能靠真实贡献获得",
      "不能充值，官方也不会凭空发",
      true
    )
  }
}
