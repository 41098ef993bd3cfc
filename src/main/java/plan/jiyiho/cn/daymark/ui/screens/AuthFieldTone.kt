/*
 * Defines a closed set of four states: Neutral, Busy, Okay and Error.
 */
package plan.jiyiho.cn.daymark.ui.screens

internal enum class AuthFieldTone { Neutral, Busy, Okay, Error }
