/*
 * Declares an enum with exactly two constants, OK and GOLD.
 */
package plan.jiyiho.cn.daymark.ui.screens

internal enum class ChipTone { OK, GOLD }
