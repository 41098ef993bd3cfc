/*
 * Turns a per-moment key function into an index lookup; the index must lie within items.
 */
package plan.jiyiho.cn.daymark.ui.screens

import plan.jiyiho.cn.daymark.domain.DaymarkEvent

private class MomentItemKey(private val key: (DaymarkEvent) -> Any, private val items: List<DaymarkEvent>) : (Int) -> Any {
  
  override fun invoke(index: Int): Any = key.invoke(items[index])
  
}
