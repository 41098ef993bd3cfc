/*
 * Wraps an MpStore as a no-argument callback that runs check-in.
 */
package plan.jiyiho.cn.daymark.ui.mp

internal class CheckinAction(
  private val store: MpStore,
) : Function0<Unit> {
  override fun invoke() {
    store.checkin()
  }
}
