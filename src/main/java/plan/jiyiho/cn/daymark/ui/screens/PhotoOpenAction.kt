/*
 * Holds a fixed index and passes it to onOpen when invoked.
 */
package plan.jiyiho.cn.daymark.ui.screens

internal class PhotoOpenAction(
    private val onOpen: (Int) -> Unit,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        onOpen(index)
    }
}
