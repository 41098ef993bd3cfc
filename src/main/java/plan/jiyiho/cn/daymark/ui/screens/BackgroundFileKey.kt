/*
 * Returns the key that the key function gives the file at an index.
 */
package plan.jiyiho.cn.daymark.ui.screens

import java.io.File

internal class BackgroundFileKey(
  private val key: (Any?) -> Any,
  private val items: List<File?>,
) : Function1<Int, Any> {
  public override operator fun invoke(index: Int): Any = key(items.get(index))
}
