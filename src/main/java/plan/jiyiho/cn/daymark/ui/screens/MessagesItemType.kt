package plan.jiyiho.cn.daymark.ui.screens

import plan.jiyiho.cn.daymark.domain.Conversation

/** Content type of the item at a position, taken from the item's content type function. */
private class MessagesItemType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Conversation>,
) : (Int) -> Any? {
    /**
     * The content type function gets the conversation itself, looked up by its position.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
