package plan.jiyiho.cn.daymark.ui.screens

private class ItemTypeFunction(
    private val items: List<Any?>,
) : (Int) -> Any? {
    // The item is looked up, but every row shares the same (null) content type.
    override fun invoke(index: Int): Any? {
        // An out-of-range index still throws here before null is returned.
        items[index]
        return null
    }
}
