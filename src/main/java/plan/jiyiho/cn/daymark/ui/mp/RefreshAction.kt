/*
 * Wraps an MpStore as a no-argument callback that runs a refresh.
 */
package plan.jiyiho.cn.daymark.ui.mp

internal class RefreshAction(
  private val store: MpStore,
) : Function0<Unit> {
  override fun invoke() {
    store.refresh()
  }
}
