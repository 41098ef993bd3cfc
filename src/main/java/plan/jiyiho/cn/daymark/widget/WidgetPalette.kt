/*
 * Holds a widget's five colors and derives a dark variant that keeps the background's hue.
 */
package plan.jiyiho.cn.daymark.widget

import android.graphics.Color

/**
 * Widget 的调色板：背景、墨色、弱化色、强调色、线色。
 * 暗黑模式下由 [forDark] 在代码层往深处压。
 */
data class WidgetPalette(
    val background: Int,
    val ink: Int,
    val muted: Int,
    val accent: Int,
    val line: Int,
) {
    fun forDark(): WidgetPalette {
        val hsv = FloatArray(3)
        Color.colorToHSV(background, hsv)
        // 底色偏浅才需要压；本来就暗的保持
        if (hsv[2] < 0.45f) return this
        // Saturation is scaled by 0.45 and capped at 0.22; for example, 0.6 becomes 0.22. The same
        // hue then gives a background at value 0.12 and a line at 0.23.
        hsv[1] = (hsv[1] * 0.45f).coerceAtMost(0.22f)
        hsv[2] = 0.12f
        val bg = Color.HSVToColor(hsv)
        hsv[2] = 0.23f
        val lineC = Color.HSVToColor(hsv)
        val accHsv = FloatArray(3)
        Color.colorToHSV(accent, accHsv)
        // Accents darker than value 0.55 are raised to 0.84 so they stand out on the dark
        // background.
        if (accHsv[2] < 0.55f) {
            accHsv[2] = 0.84f
            accHsv[1] = (accHsv[1] * 0.9f).coerceAtLeast(0.45f)
        }
        return WidgetPalette(
            background = bg,
            ink = Color.parseColor("#EFE9DD"),
            muted = Color.parseColor("#857E72"),
            accent = Color.HSVToColor(accHsv),
            line = lineC,
        )
    }
}
