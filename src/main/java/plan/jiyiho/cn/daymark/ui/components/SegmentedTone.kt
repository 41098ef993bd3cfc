package plan.jiyiho.cn.daymark.ui.components

import androidx.compose.ui.graphics.Color

/**
 * 分段开关的配色：轨道、镜片、选中项与未选中项颜色。
 */
data class SegmentedTone(val track: Color, val lens: Color, val selected: Color, val idle: Color)
