/*
 * Lists the three rail modes: info, search and background.
 */
package plan.jiyiho.cn.daymark.ui.screens

internal enum class RailMode {
    INFO,
    SEARCH,
    BACKGROUND,
}
