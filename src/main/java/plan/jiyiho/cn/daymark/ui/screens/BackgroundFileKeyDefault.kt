/*
 * Takes any argument and always returns null, whatever item it is given.
 */
package plan.jiyiho.cn.daymark.ui.screens

internal object BackgroundFileKeyDefault: Function1<Any?, Nothing?> {
  public override operator fun invoke(`it`: Any?): Nothing? {
    return null
  }
}
