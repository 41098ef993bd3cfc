/*
 * Loads messages for the peer id given at construction, always passing true as the second
 * argument.
 */
package plan.jiyiho.cn.daymark.ui

class LoadMessagesTask(private val viewModel: DaymarkViewModel, private val peerId: Long) {
    fun run() = viewModel.loadMessages(peerId, true)
}
