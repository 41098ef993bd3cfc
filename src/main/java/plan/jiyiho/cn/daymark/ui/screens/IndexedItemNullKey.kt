package plan.jiyiho.cn.daymark.ui.screens

/** Reports a null content type for each list item. */
private class IndexedItemNullKey(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Still throws for an out-of-range index, like IndexedItemKey.
        items[index]
        return null
    }
}
