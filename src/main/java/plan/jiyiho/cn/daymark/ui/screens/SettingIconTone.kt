/*
 * Two tones, Plain and Accent, visible throughout the module.
 */
package plan.jiyiho.cn.daymark.ui.screens

internal enum class SettingIconTone { Plain, Accent }
