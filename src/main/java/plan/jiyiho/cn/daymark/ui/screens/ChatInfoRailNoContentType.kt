/*
 * Content-type function that returns null for every item, whatever its argument.
 */
package plan.jiyiho.cn.daymark.ui.screens

internal object ChatInfoRailNoContentType : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
