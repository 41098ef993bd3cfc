/*
 * Turns a per-moment content-type function into an index lookup by reading items at that index.
 */
package plan.jiyiho.cn.daymark.ui.screens

import plan.jiyiho.cn.daymark.domain.DaymarkEvent

private class MomentItemContentType(private val contentType: (DaymarkEvent) -> Any?, private val items: List<DaymarkEvent>) : (Int) -> Any? {
  
  override fun invoke(index: Int): Any? = contentType.invoke(items[index])
  
}
