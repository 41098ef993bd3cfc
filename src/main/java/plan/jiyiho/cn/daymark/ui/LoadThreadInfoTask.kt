/*
 * Asks the view model to load thread info for the peer id fixed at construction.
 */
package plan.jiyiho.cn.daymark.ui

class LoadThreadInfoTask(private val viewModel: DaymarkViewModel, private val peerId: Long) {
    fun run() = viewModel.loadThreadInfo(peerId)
}
