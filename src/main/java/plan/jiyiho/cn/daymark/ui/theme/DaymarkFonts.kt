/*
 * Holds the app's three generic font families and resolves a font name to one of them.
 */
package plan.jiyiho.cn.daymark.ui.theme

import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.GenericFontFamily

object DaymarkFonts {
    val display: GenericFontFamily = FontFamily.Serif
    val ui: GenericFontFamily = FontFamily.SansSerif
    val mono: GenericFontFamily = FontFamily.Monospace

    /**
     * Matches names exactly, so "Sans", unknown or empty names fall back to the serif display
     * family.
     */
    fun of(name: String): FontFamily = when (name) {
        "sans" -> ui
        "mono" -> mono
        else -> display
    }
}
