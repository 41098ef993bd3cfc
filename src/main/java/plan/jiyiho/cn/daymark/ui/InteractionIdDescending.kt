/*
 * Orders interaction items by descending id, so the highest id sorts first.
 */
package plan.jiyiho.cn.daymark.ui

import plan.jiyiho.cn.daymark.domain.InteractionItem

private class InteractionIdDescending : Comparator<InteractionItem> {
    override fun compare(a: InteractionItem, b: InteractionItem) = b.id.compareTo(a.id)
}
