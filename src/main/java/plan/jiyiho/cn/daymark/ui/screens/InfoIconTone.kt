/*
 * Colour tones available for the info icon, as three fixed values.
 */
package plan.jiyiho.cn.daymark.ui.screens

/** ⓘ 图标的色调。 */
internal enum class InfoIconTone {
    Normal,
    Gold,
    Red
}
