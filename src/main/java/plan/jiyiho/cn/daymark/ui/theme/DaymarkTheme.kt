/*
 * Builds the app's colour theme from two fixed palettes. DaymarkTheme picks the dark or light
 * palette, which defaults to the system setting. It copies part of that palette into a Material 3
 * colour scheme and provides the whole palette through LocalDaymark, along with emoji painters,
 * around MaterialTheme. templateColor separately turns hex strings into colours and falls back
 * instead of failing.
 */
package plan.jiyiho.cn.daymark.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.TextUnit
import plan.jiyiho.cn.daymark.ui.emoji.LocalEmojiPainters
import plan.jiyiho.cn.daymark.ui.emoji.rememberDaymarkEmojiPainters

/** Light and dark palettes, in the declaration order of [DaymarkColors]. */

val LightColors = DaymarkColors(
    false,
    Color(0xFFF3EFE6),
    Color(0xFFFAF8F2),
    Color(0xFFECE6DA),
    Color(0xFFE3DCCD),
    Color(0xFF171512),
    Color(0xFF5F594F),
    Color(0xFF8F887B),
    Color(0xFFB3AB9C),
    Color(0xFFDED7C9),
    Color(0xFFC9C0AE),
    Color(0xFFB8452F),
    Color(0xFF9E3624),
    Color(0xFFF1DED6),
    Color(0xFFFFF8F3),
    Color(0xFF3F6B4A),
    Color(0xFF8A6A1F),
    Color(0xFFF2E4C4),
    Color(0xFFD8BC7C),
    Color(0xFFE0B33C),
    Color(0xFF3A6E86),
    Color(0xFFA8557A),
    Color(0x61171512),
    Color(0xB8FAF8F2),
)

/**
 * Mirrors LightColors field for field, but passes true where LightColors passes false.
 */
val DarkColors = DaymarkColors(
    true,
    Color(0xFF141311),
    Color(0xFF1C1A17),
    Color(0xFF24211D),
    Color(0xFF2E2A25),
    Color(0xFFEFE9DD),
    Color(0xFFB3AC9F),
    Color(0xFF857E72),
    Color(0xFF605A50),
    Color(0xFF322E28),
    Color(0xFF433D35),
    Color(0xFFE06A52),
    Color(0xFFEF8268),
    Color(0xFF3A241F),
    Color(0xFF1A0E0B),
    Color(0xFF7FA88B),
    Color(0xFFD8B25C),
    Color(0xFF3A2F19),
    Color(0xFF6B5528),
    Color(0xFFE8C15A),
    Color(0xFF7FB2C9),
    Color(0xFFD98CB0),
    Color(0x8C000000),
    Color(0xB81C1A17),
)

/**
 * Static, so replacing the provided palette recomposes the whole subtree under the provider.
 * Readers outside any DaymarkTheme get LightColors.
 */
val LocalDaymark: ProvidableCompositionLocal<DaymarkColors> = staticCompositionLocalOf { LightColors }

/**
 * The same local under the names some call sites read it by. The lower-case getter needs its own
 * JVM name, since it would otherwise clash with LocalDaymark's.
 */
@get:JvmName("getLocalDaymarkLower")
val localDaymark: ProvidableCompositionLocal<DaymarkColors> = LocalDaymark
/**
 * All three names refer to one local object, so a value provided under any name is read under
 * every name.
 */
val LocalDaymarkColors: ProvidableCompositionLocal<DaymarkColors> = LocalDaymark

/** Live template colours: `#RRGGBB` or `#AARRGGBB`; anything malformed falls back, never crashes. */
fun templateColor(raw: String, fallback: Color): Color {
    // Only surrounding whitespace and a single leading '#' are stripped, so "  #3A6E86 " becomes
    // "3A6E86".
    val body = raw.trim().removePrefix("#")
    if (body.length != 6 && body.length != 8) return fallback
    // Non-hex digits make toLong throw, and runCatching turns that into the fallback.
    return runCatching {
        val value = body.toLong(16)
        // Six digits get an opaque alpha: 0x3A6E86 or 0xFF000000 gives 0xFF3A6E86. Eight digits
        // are read as AARRGGBB, so "61171512" keeps alpha 0x61.
        if (body.length == 6) Color(0xFF000000L or value) else Color(value)
    }.getOrDefault(fallback)
}

@Composable
fun DaymarkTheme(
    dark: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // One palette feeds both the Material scheme and LocalDaymark, so the two always agree on
    // light or dark.
    val c = if (dark) DarkColors else LightColors
    val scheme = if (dark) {
        darkColorScheme(
            primary = c.accent,
            onPrimary = c.accentInk,
            background = c.paper0,
            onBackground = c.ink0,
            surface = c.paper1,
            onSurface = c.ink0,
            surfaceVariant = c.paper2,
            onSurfaceVariant = c.ink1,
            outline = c.line,
        )
    } else {
        // Same field mapping as the dark branch. Scheme colours not listed here come from the
        // light defaults instead of the dark ones.
        lightColorScheme(
            primary = c.accent,
            onPrimary = c.accentInk,
            background = c.paper0,
            onBackground = c.ink0,
            surface = c.paper1,
            onSurface = c.ink0,
            surfaceVariant = c.paper2,
            onSurfaceVariant = c.ink1,
            outline = c.line,
        )
    }
    // Painters depend on dark, so switching themes yields a matching set.
    val emoji = rememberDaymarkEmojiPainters(dark)
    // The palette and painters are provided outside MaterialTheme, so content sees them and the
    // Material scheme together.
    CompositionLocalProvider(LocalDaymark provides c, LocalEmojiPainters provides emoji) {
        MaterialTheme(colorScheme = scheme) {
            // Widgets inherit LocalTextStyle; clear its fixed line height.
            CompositionLocalProvider(
                LocalTextStyle provides LocalTextStyle.current.copy(lineHeight = TextUnit.Unspecified),
            ) {
                content()
            }
        }
    }
}
