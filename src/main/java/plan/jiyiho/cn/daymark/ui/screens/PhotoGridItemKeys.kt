/*
 * Turns an (index, item) key function into an index-only key lookup.
 */
package plan.jiyiho.cn.daymark.ui.screens

class PhotoGridItemKeys(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
