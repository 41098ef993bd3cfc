/*
 * Ignores its argument and always returns null, so it gives no key.
 */
package plan.jiyiho.cn.daymark.ui.screens

private object PostItemNoKey : (Any?) -> Any? {
  
  override fun invoke(item: Any?): Nothing? = null
  
}
