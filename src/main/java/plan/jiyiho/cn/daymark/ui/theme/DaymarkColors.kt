package plan.jiyiho.cn.daymark.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * As a data class, two palettes with equal fields compare equal, and copy() derives a variant by
 * overriding single colors.
 */
data class DaymarkColors(
    val isDark: Boolean,
    val paper0: Color,
    val paper1: Color,
    val paper2: Color,
    val paper3: Color,
    val ink0: Color,
    val ink1: Color,
    val ink2: Color,
    val ink3: Color,
    val line: Color,
    val lineStrong: Color,
    val accent: Color,
    val accentStrong: Color,
    val accentSoft: Color,
    val accentInk: Color,
    val ok: Color,
    val gold: Color,
    val goldSoft: Color,
    val goldLine: Color,
    val goldFill: Color,
    val genderMale: Color,
    val genderFemale: Color,
    val scrim: Color,
    val navGlass: Color,
) {
    // Role names some screens read, mapped onto the fields above. Body properties, so they stay
    // out of the positional constructor, equals and copy.
    val bg: Color get() = paper0
    val line2: Color get() = line
    val hair0: Color get() = line
    val rule0: Color get() = line
    val gap: Color get() = scrim
    /** Cover gradient, from the raised paper to the deepest one. */
    val heroBg1: Color get() = paper2
    val heroBg2: Color get() = paper3
}
