/*
 * Defines four tabs, each pairing a string key, a displayed label and a DaymarkIcons icon, with
 * ordinals following declaration order.
 */
package plan.jiyiho.cn.daymark.ui.components

import androidx.compose.ui.graphics.vector.ImageVector
import plan.jiyiho.cn.daymark.ui.icons.DaymarkIcons

enum class Tab(val key: String, val label: String, val icon: ImageVector) {
    HOME("home", "时刻", DaymarkIcons.clock),
    TEMPLATES("templates", "模板", DaymarkIcons.grid),
    CIRCLE("circle", "圈子", DaymarkIcons.circle),
    SETTINGS("settings", "我的", DaymarkIcons.person),
}
