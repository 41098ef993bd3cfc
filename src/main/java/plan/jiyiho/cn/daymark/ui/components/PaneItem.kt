/*
 * A pane entry that pairs a key and text with an optional count.
 */
package plan.jiyiho.cn.daymark.ui.components

data class PaneItem(val key: String, val text: String, val count: Int? = null)
