/*
 * Turns a per-post content-type function into an index lookup by reading items at that index.
 */
package plan.jiyiho.cn.daymark.ui.screens

import plan.jiyiho.cn.daymark.domain.CirclePost

private class PostItemContentType(private val contentType: (CirclePost) -> Any?, private val items: List<CirclePost>) : (Int) -> Any? {
  
  override fun invoke(index: Int): Any? = contentType.invoke(items[index])
  
}
