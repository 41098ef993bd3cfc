/*
 * Turns an index into an item key by reading the user at that index and applying key to it, which
 * throws for indices outside items.
 */
package plan.jiyiho.cn.daymark.ui.screens

import plan.jiyiho.cn.daymark.domain.AccountUser

class MentionItemsKeyAdapter(
  private val key: (Any?) -> Any?,
  private val items: List<AccountUser>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? =
    key.invoke(items[index])
}
