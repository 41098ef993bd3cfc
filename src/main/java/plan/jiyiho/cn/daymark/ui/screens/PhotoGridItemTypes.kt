package plan.jiyiho.cn.daymark.ui.screens

class PhotoGridItemTypes(
    private val items: List<Any?>,
) : (Int) -> Any? {
    // Every item shares the same (null) content type.
    override fun invoke(index: Int): Any? {
        // This read throws on an out-of-range index, as the key and span lookups do.
        items[index]
        return null
    }
}
