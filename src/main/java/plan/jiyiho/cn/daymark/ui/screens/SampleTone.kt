/*
 * Names three sample tones that are visible only within this file.
 */
package plan.jiyiho.cn.daymark.ui.screens

private enum class SampleTone { Paper, Ink, Photo }
