package plan.jiyiho.cn.daymark.ui.market

import androidx.compose.ui.graphics.Color

/** 标签 chip 的配色：背景、前景、可选描边，以及描边是否为虚线。 */
private data class TagChipColors(val bg: Color, val fg: Color, val border: Color?, val dashed: Boolean)
