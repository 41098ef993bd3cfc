/*
 * Returns the content type the given function assigns to the paper name at an index.
 */
package plan.jiyiho.cn.daymark.ui.screens

internal class BackgroundPaperContentType(
  private val contentType: (Any?) -> Any?,
  private val items: List<String?>,
) : Function1<Int, Any?> {
  public override operator fun invoke(index: Int): Any? = contentType.invoke(items.get(index))
}
