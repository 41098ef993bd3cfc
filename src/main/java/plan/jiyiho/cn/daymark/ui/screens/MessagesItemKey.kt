package plan.jiyiho.cn.daymark.ui.screens

import plan.jiyiho.cn.daymark.domain.Conversation

/** Key of the item at a position, taken from the item's key function. */
private class MessagesItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Conversation>,
) : (Int) -> Any {
    /**
     * index must be a valid position in items, or the lookup throws.
     */
    override fun invoke(index: Int) = key(items[index])
}
