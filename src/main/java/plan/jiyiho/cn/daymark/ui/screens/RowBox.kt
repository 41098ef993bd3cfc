/*
 * Holds a row's top, height, left offset and width as floats.
 */
package plan.jiyiho.cn.daymark.ui.screens

internal class RowBox(
    val top: Float,
    val height: Float,
    val left: Float,
    val width: Float,
)
