package plan.jiyiho.cn.daymark.ui.screens

/** Default content type of a list item: none. */
private object MessagesItemsNull : (Any?) -> Nothing? {
    /**
     * Null for every item puts all items under one unspecified content type.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
