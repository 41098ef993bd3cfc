/*
 * Returns the content type the given function assigns to the file at a list index.
 */
package plan.jiyiho.cn.daymark.ui.screens

import java.io.File

internal class BackgroundFileContentType(
  private val contentType: (Any?) -> Any?,
  private val items: List<File?>,
) : Function1<Int, Any?> {
  public override operator fun invoke(index: Int): Any? = contentType.invoke(items.get(index))
}
