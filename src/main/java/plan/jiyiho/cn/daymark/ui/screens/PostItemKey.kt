/*
 * Turns a per-post key function into an index lookup; the index must lie within items.
 */
package plan.jiyiho.cn.daymark.ui.screens

import plan.jiyiho.cn.daymark.domain.CirclePost

private class PostItemKey(private val key: (CirclePost) -> Any, private val items: List<CirclePost>) : (Int) -> Any {
  
  override fun invoke(index: Int): Any = key.invoke(items[index])
  
}
