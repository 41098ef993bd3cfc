/*
 * Ignores its argument and returns null for every item.
 */
package plan.jiyiho.cn.daymark.ui.screens

internal object AlbumItemsDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
