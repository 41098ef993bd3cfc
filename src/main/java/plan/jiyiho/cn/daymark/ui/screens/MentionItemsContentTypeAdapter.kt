/*
 * Adapts an index-based content-type lookup into one keyed by item: it reads the user at that
 * index and passes the user to contentType.
 */
package plan.jiyiho.cn.daymark.ui.screens

import plan.jiyiho.cn.daymark.domain.AccountUser

class MentionItemsContentTypeAdapter(
  private val contentType: (Any?) -> Any?,
  private val items: List<AccountUser>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? =
    contentType.invoke(items[index])
}
