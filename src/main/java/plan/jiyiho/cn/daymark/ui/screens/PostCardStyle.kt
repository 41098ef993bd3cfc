/*
 * Post card styles, each carrying a fixed Chinese label string.
 */
package plan.jiyiho.cn.daymark.ui.screens

enum class PostCardStyle(val label: String) { PAPER("纸页"), COVER("封面"), EXCERPT("摘录"), MOMENT("时刻") }
