/*
 * Turns loadLoginDevices into a no-argument function value that callers invoke directly.
 */
package plan.jiyiho.cn.daymark.ui

class LoadLoginDevicesRef(private val viewModel: DaymarkViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.loadLoginDevices()
    }
}
