/*
 * Closed set of pane choices; only Chat carries data, a peer id.
 */
package plan.jiyiho.cn.daymark.ui.screens

internal sealed interface PadPane {
    object None : PadPane
    object Notices : PadPane
    object Interactions : PadPane
    data class Chat(val peerId: Long) : PadPane
}
