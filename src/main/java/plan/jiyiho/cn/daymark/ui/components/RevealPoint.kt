package plan.jiyiho.cn.daymark.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.geometry.Offset

/**
 * 最近一次按下的位置（根坐标），页面的圆形展开 / 收回过渡以它为圆心；null 表示没有记录。
 * [pressable] 在每次按下时写入。App 外壳提供同一个 state 并在推入页面时读取；
 * 没有外壳提供时，各处写进的是一个无人读取的默认 state。
 */
val LocalRevealPoint: ProvidableCompositionLocal<MutableState<Offset?>> =
    staticCompositionLocalOf { mutableStateOf(null) }
