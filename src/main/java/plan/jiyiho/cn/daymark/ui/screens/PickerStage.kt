/*
 * Distinct stages the photo picker screen can be in.
 */
package plan.jiyiho.cn.daymark.ui.screens

internal enum class PickerStage { Permission, Loading, Empty, Denied, Ready }
