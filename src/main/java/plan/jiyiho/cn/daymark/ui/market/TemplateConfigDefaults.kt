/*
 * Holds default palette colours and font, plus a hex colour check.
 */
package plan.jiyiho.cn.daymark.ui.market

object TemplateConfigDefaults {
    const val BACKGROUND = "#FAF8F2"
    const val INK = "#171512"
    const val MUTED = "#8F887B"
    const val ACCENT = "#B8452F"
    const val LINE = "#DED7C9"
    const val FONT = "serif"

    fun isHex(raw: String): Boolean {
        val hex = raw.trim().removePrefix("#")
        // Needs 6 or 8 hex digits after an optional "#", so "#FFF" fails.
        return (hex.length == 6 || hex.length == 8) && hex.all { it in "0123456789abcdefABCDEF" }
    }
}
