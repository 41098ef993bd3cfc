/*
 * Key function that returns null for every item, so lazy-list items keep position-based keys.
 */
package plan.jiyiho.cn.daymark.ui.screens

object MentionItemsDefaultKey : (Any?) -> Any? {
  override fun invoke(item: Any?): Any? = null
}
