package plan.jiyiho.cn.daymark.ui.screens

/** Keys a list cell by the caller-provided key lambda applied to its index and item. */
private class IndexedItemKey(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The index must be within items, or this throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = key(index, items[index])
}
