/*
 * Returns the key that the key function gives the paper name at an index.
 */
package plan.jiyiho.cn.daymark.ui.screens

internal class BackgroundPaperKey(
  private val key: (Any?) -> Any,
  private val items: List<String?>,
) : Function1<Int, Any> {
  public override operator fun invoke(index: Int): Any = key(items.get(index))
}
