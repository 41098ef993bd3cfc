/*
 * Maps a fixed set of Unicode code points to light and dark drawables and draws those bitmaps in
 * Compose in place of the system emoji. rememberDaymarkEmojiPainters rasterizes every entry once
 * per theme into a painter map. EmojiGlyph, EmojiText and EmojiDraft read that map through
 * LocalEmojiPainters, whose default is empty. EmojiText and EmojiDraft share buildEmojiText, which
 * walks the string by code point and replaces each recognized standalone emoji with an inline
 * placeholder that draws its painter. EmojiDraft also sizes each placeholder to the width that
 * glyph would take as plain text.
 */
package plan.jiyiho.cn.daymark.ui.emoji

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import plan.jiyiho.cn.daymark.R

// base 是 Unicode 码点；light/dark 是浅色/深色主题下对应的 drawable 资源。
enum class DaymarkEmoji(val base: Int, @DrawableRes val light: Int, @DrawableRes val dark: Int) {
    GrinOpen(0x1F600, R.drawable.dm_emoji_grin_open, R.drawable.dm_emoji_grin_open_d),
    SmileEyes(0x1F604, R.drawable.dm_emoji_smile_eyes, R.drawable.dm_emoji_smile_eyes_d),
    Smile(0x1F642, R.drawable.dm_emoji_smile, R.drawable.dm_emoji_smile_d),
    Wink(0x1F609, R.drawable.dm_emoji_wink, R.drawable.dm_emoji_wink_d),
    Blush(0x1F60A, R.drawable.dm_emoji_blush, R.drawable.dm_emoji_blush_d),
    HeartEyes(0x1F60D, R.drawable.dm_emoji_heart_eyes, R.drawable.dm_emoji_heart_eyes_d),
    Hug(0x1F917, R.drawable.dm_emoji_hug, R.drawable.dm_emoji_hug_d),
    Kiss(0x1F618, R.drawable.dm_emoji_kiss, R.drawable.dm_emoji_kiss_d),
    Think(0x1F914, R.drawable.dm_emoji_think, R.drawable.dm_emoji_think_d),
    Sweat(0x1F605, R.drawable.dm_emoji_sweat, R.drawable.dm_emoji_sweat_d),
    Joy(0x1F602, R.drawable.dm_emoji_joy, R.drawable.dm_emoji_joy_d),
    Plead(0x1F979, R.drawable.dm_emoji_plead, R.drawable.dm_emoji_plead_d),
    Pleading(0x1F97A, R.drawable.dm_emoji_pleading, R.drawable.dm_emoji_pleading_d),
    Sleep(0x1F634, R.drawable.dm_emoji_sleep, R.drawable.dm_emoji_sleep_d),
    Shades(0x1F60E, R.drawable.dm_emoji_shades, R.drawable.dm_emoji_shades_d),
    Cry(0x1F62D, R.drawable.dm_emoji_cry, R.drawable.dm_emoji_cry_d),
    Scream(0x1F631, R.drawable.dm_emoji_scream, R.drawable.dm_emoji_scream_d),
    Surprise(0x1F62E, R.drawable.dm_emoji_surprise, R.drawable.dm_emoji_surprise_d),
    Tear(0x1F622, R.drawable.dm_emoji_tear, R.drawable.dm_emoji_tear_d),
    Eyes(0x1F440, R.drawable.dm_emoji_eyes, R.drawable.dm_emoji_eyes_d),
    Thumb(0x1F44D, R.drawable.dm_emoji_thumb, R.drawable.dm_emoji_thumb_d),
    Clap(0x1F44F, R.drawable.dm_emoji_clap, R.drawable.dm_emoji_clap_d),
    Pray(0x1F64F, R.drawable.dm_emoji_pray, R.drawable.dm_emoji_pray_d),
    Muscle(0x1F4AA, R.drawable.dm_emoji_muscle, R.drawable.dm_emoji_muscle_d),
    Fire(0x1F525, R.drawable.dm_emoji_fire, R.drawable.dm_emoji_fire_d),
    Party(0x1F389, R.drawable.dm_emoji_party, R.drawable.dm_emoji_party_d),
    Heart(0x2764, R.drawable.dm_emoji_heart, R.drawable.dm_emoji_heart_d),
    Heartbreak(0x1F494, R.drawable.dm_emoji_heartbreak, R.drawable.dm_emoji_heartbreak_d),
    Moon(0x1F319, R.drawable.dm_emoji_moon, R.drawable.dm_emoji_moon_d),
    Sun(0x2600, R.drawable.dm_emoji_sun, R.drawable.dm_emoji_sun_d),
    Rice(0x1F35A, R.drawable.dm_emoji_rice, R.drawable.dm_emoji_rice_d),
    Cake(0x1F382, R.drawable.dm_emoji_cake, R.drawable.dm_emoji_cake_d),
    Flower(0x1F338, R.drawable.dm_emoji_flower, R.drawable.dm_emoji_flower_d),
    Star(0x1F31F, R.drawable.dm_emoji_star, R.drawable.dm_emoji_star_d),
    Spark(0x2728, R.drawable.dm_emoji_spark, R.drawable.dm_emoji_spark_d),
    Cheers(0x1F942, R.drawable.dm_emoji_cheers, R.drawable.dm_emoji_cheers_d),
    Relaxed(0x1F60C, R.drawable.dm_emoji_relaxed, R.drawable.dm_emoji_relaxed_d),
    Halo(0x1F607, R.drawable.dm_emoji_halo, R.drawable.dm_emoji_halo_d),
    StarEyes(0x1F929, R.drawable.dm_emoji_star_eyes, R.drawable.dm_emoji_star_eyes_d),
    LoveFace(0x1F970, R.drawable.dm_emoji_love_face, R.drawable.dm_emoji_love_face_d),
    OkHand(0x1F44C, R.drawable.dm_emoji_ok, R.drawable.dm_emoji_ok_d),
    Victory(0x270C, R.drawable.dm_emoji_victory, R.drawable.dm_emoji_victory_d),
    Handshake(0x1F91D, R.drawable.dm_emoji_handshake, R.drawable.dm_emoji_handshake_d),
    HeartBlue(0x1F499, R.drawable.dm_emoji_heart_blue, R.drawable.dm_emoji_heart_blue_d),
    HeartOrange(0x1F9E1, R.drawable.dm_emoji_heart_orange, R.drawable.dm_emoji_heart_orange_d),
    HeartYellow(0x1F49B, R.drawable.dm_emoji_heart_yellow, R.drawable.dm_emoji_heart_yellow_d),
    HeartPurple(0x1F49C, R.drawable.dm_emoji_heart_purple, R.drawable.dm_emoji_heart_purple_d),
    Coffee(0x2615, R.drawable.dm_emoji_coffee, R.drawable.dm_emoji_coffee_d),
    CakeSlice(0x1F370, R.drawable.dm_emoji_cake_slice, R.drawable.dm_emoji_cake_slice_d),
    Smirk(0x1F60F, R.drawable.dm_emoji_smirk, R.drawable.dm_emoji_smirk_d),
    UpsideDown(0x1F643, R.drawable.dm_emoji_upside_down, R.drawable.dm_emoji_upside_down_d),
    Flushed(0x1F633, R.drawable.dm_emoji_flushed, R.drawable.dm_emoji_flushed_d),
    PartyFace(0x1F973, R.drawable.dm_emoji_party_face, R.drawable.dm_emoji_party_face_d),
    HandOverMouth(0x1F92D, R.drawable.dm_emoji_hand_over_mouth, R.drawable.dm_emoji_hand_over_mouth_d),
    SteamNose(0x1F624, R.drawable.dm_emoji_steam, R.drawable.dm_emoji_steam_d),
    Melting(0x1FAE0, R.drawable.dm_emoji_melting, R.drawable.dm_emoji_melting_d),
    Freezing(0x1F976, R.drawable.dm_emoji_freezing, R.drawable.dm_emoji_freezing_d),
    Wave(0x1F44B, R.drawable.dm_emoji_wave, R.drawable.dm_emoji_wave_d),
    ThumbDown(0x1F44E, R.drawable.dm_emoji_thumb_down, R.drawable.dm_emoji_thumb_down_d),
    Fist(0x1F44A, R.drawable.dm_emoji_fist, R.drawable.dm_emoji_fist_d),
    PointRight(0x1F449, R.drawable.dm_emoji_point_right, R.drawable.dm_emoji_point_right_d),
    Salute(0x1FAE1, R.drawable.dm_emoji_salute, R.drawable.dm_emoji_salute_d),
    LoveLetter(0x1F48C, R.drawable.dm_emoji_love_letter, R.drawable.dm_emoji_love_letter_d),
    Gift(0x1F381, R.drawable.dm_emoji_gift, R.drawable.dm_emoji_gift_d),
    Noodle(0x1F35C, R.drawable.dm_emoji_noodle, R.drawable.dm_emoji_noodle_d),
    Cup(0x1F964, R.drawable.dm_emoji_cup, R.drawable.dm_emoji_cup_d),
    Strawberry(0x1F353, R.drawable.dm_emoji_strawberry, R.drawable.dm_emoji_strawberry_d),
    Rainbow(0x1F308, R.drawable.dm_emoji_rainbow, R.drawable.dm_emoji_rainbow_d),
    Sunflower(0x1F33B, R.drawable.dm_emoji_sunflower, R.drawable.dm_emoji_sunflower_d),
    Cat(0x1F431, R.drawable.dm_emoji_cat, R.drawable.dm_emoji_cat_d);

    companion object {
        /**
         * Built once from all entries; if two entries ever shared a base, associateBy would keep
         * only the last one.
         */
        private val byBase = entries.associateBy { it.base }
        /**
         * Returns null for any unlisted code point, including the 0 produced for an empty string.
         */
        fun of(codePoint: Int): DaymarkEmoji? = byBase[codePoint]
    }
}

/**
 * Fraction of the font size used for the placeholder height and default width: 16.sp becomes
 * 15.2.sp.
 */
private const val InlineScale = 0.95f

/**
 * Side length of the square bitmap each drawable is rasterized into; the painter scales it to
 * whatever size it is laid out at.
 */
private const val EmojiBitmapPx = 96

/**
 * A following U+200D joins the emoji into a multi-part sequence, so the emoji is left as text.
 */
private const val ZeroWidthJoiner = 0x200D

/**
 * U+FE0F requests emoji presentation; when it directly follows a matched emoji it is absorbed into
 * that glyph.
 */
private const val VariationSelector = 0xFE0F

/**
 * With the empty default, every composable here renders plain text until a provider supplies
 * painters.
 */
val LocalEmojiPainters = staticCompositionLocalOf<Map<DaymarkEmoji, Painter>> {
    emptyMap()
}

@Composable
fun rememberDaymarkEmojiPainters(dark: Boolean): Map<DaymarkEmoji, Painter> {
    val context = LocalContext.current
    // Keyed only on dark, so a theme switch re-rasterizes every entry and other recompositions
    // reuse the map.
    return remember(dark) {
        DaymarkEmoji.entries.associateWith { emoji ->
            val bitmap = Bitmap.createBitmap(
                EmojiBitmapPx,
                EmojiBitmapPx,
                Bitmap.Config.ARGB_8888,
            )
            // If getDrawable returns null the new bitmap stays transparent, but a painter is still
            // stored, so the emoji shows as an empty image rather than as text.
            context.getDrawable(if (dark) emoji.dark else emoji.light)?.let { drawable ->
                drawable.setBounds(0, 0, EmojiBitmapPx, EmojiBitmapPx)
                drawable.draw(Canvas(bitmap))
            }
            BitmapPainter(bitmap.asImageBitmap())
        }
    }
}

@Composable
fun EmojiGlyph(
    glyph: String,
    size: Dp,
    modifier: Modifier = Modifier,
) {
    // Only the first code point is looked up, so in "👍🏽" the skin-tone modifier is ignored and the
    // plain Thumb image is shown, while contentDescription keeps the full string.
    val emoji = DaymarkEmoji.of(glyph.codePointOrZero())
    val painter = emoji?.let { LocalEmojiPainters.current[it] }
    if (painter == null) {
        // The fallback uses the ambient text style and does not apply size.
        Text(
            text = glyph,
            modifier = modifier,
            style = LocalTextStyle.current,
        )
    } else {
        Image(
            painter = painter,
            contentDescription = glyph,
            modifier = modifier.size(size),
        )
    }
}

@Composable
fun EmojiText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    lineHeight: TextUnit = TextUnit.Unspecified,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
) {
    val painters = LocalEmojiPainters.current
    // Unspecified values in the passed style leave the ambient values in place, so the defaults
    // keep the surrounding style.
    val style = LocalTextStyle.current.merge(
        TextStyle(color = color, fontSize = fontSize, lineHeight = lineHeight),
    )
    // Only fontSize is used as a key because buildEmojiText reads nothing else from the style; an
    // Unspecified merged size yields plain text.
    val (annotated, inlineContent) = remember(text, painters, style.fontSize) {
        buildEmojiText(text, painters, style.fontSize)
    }
    BasicText(
        text = annotated,
        modifier = modifier,
        style = style,
        overflow = overflow,
        maxLines = maxLines,
        inlineContent = inlineContent,
    )
}

/** Emoji placeholders take the width measured for each glyph of the plain text within [width]. */
@Composable
fun EmojiDraft(
    text: String,
    style: TextStyle,
    modifier: Modifier = Modifier,
    width: Int,
    maxLines: Int = 4,
) {
    // Returns without emitting anything, so with no painters or a non-positive width even the
    // plain text is not shown.
    if (text.isEmpty() || LocalEmojiPainters.current.isEmpty() || width <= 0) return
    val measurer = rememberTextMeasurer()
    val painters = LocalEmojiPainters.current
    val density = LocalDensity.current
    // The whole style, width and maxLines are keys because the measurement below depends on all of
    // them.
    val (annotated, inlineContent) = remember(text, painters, style, width, maxLines) {
        // Lays out the plain text with the same style, line limit and width, so each bounding box
        // reflects the space the glyph would take when drawn as text.
        val measured = measurer.measure(
            text = text,
            style = style,
            maxLines = maxLines,
            constraints = Constraints(maxWidth = width),
        )
        buildEmojiText(text, painters, style.fontSize) { offset ->
            with(density) {
                // The box for the character at the emoji's start index is in pixels; converting to
                // sp makes it a placeholder width, e.g. 30 px at density 2 with font scale 1 gives
                // 15.sp.
                measured.getBoundingBox(offset).width.toSp()
            }
        }
    }
    BasicText(
        text = annotated,
        modifier = modifier,
        style = style,
        maxLines = maxLines,
        inlineContent = inlineContent,
    )
}

/**
 * Copies non-emoji runs verbatim and replaces each match with an inline-content id; if nothing can
 * or does get replaced, it returns the input as a plain AnnotatedString with an empty map.
 */
private fun buildEmojiText(
    text: String,
    painters: Map<DaymarkEmoji, Painter>,
    fontSize: TextUnit,
    widthOf: ((Int) -> TextUnit)? = null,
): Pair<AnnotatedString, Map<String, InlineTextContent>> {
    // The placeholder size is derived from fontSize, so without a specified size there is nothing
    // to size it by.
    if (painters.isEmpty() || text.isEmpty() || fontSize == TextUnit.Unspecified) {
        return AnnotatedString(text) to emptyMap()
    }
    val glyphSize = fontSize * InlineScale
    val builder = AnnotatedString.Builder()
    val inlineContent = mutableMapOf<String, InlineTextContent>()
    // cursor marks the start of text not yet copied to the builder; i is the start of the current
    // code point.
    var cursor = 0
    var i = 0
    while (i < text.length) {
        val codePoint = text.codePointAt(i)
        var end = i + Character.charCount(codePoint)
        // Trace "❤️x": codePoint 0x2764 takes one char, so end is 1; index 1 holds U+FE0F, so end
        // becomes 2 and the glyph is both chars.
        if (end < text.length && text.codePointAt(end) == VariationSelector) end++
        val glyph = text.substring(i, end)
        val painter = DaymarkEmoji.of(codePoint)?.let(painters::get)
        // Unlisted code points and emoji that begin a longer sequence are stepped over and stay in
        // the pending run, which is later copied as text.
        if (painter == null || continuesSequence(codePoint, end, text)) {
            i = end
            continue
        }
        // Flushes the pending plain text so it precedes the placeholder in order.
        if (cursor < i) builder.append(text, cursor, i)
        // The start index is visited once, so the id is unique within this string.
        val id = "dm$i"
        val width = widthOf?.invoke(i) ?: glyphSize
        // The glyph is the alternate text, so the annotated string keeps the original characters.
        builder.appendInlineContent(id, glyph)
        inlineContent[id] = InlineTextContent(
            Placeholder(width, glyphSize, PlaceholderVerticalAlign.TextCenter),
        ) {
            // Image's default Fit scaling keeps the square bitmap undistorted when the placeholder
            // width differs from its height.
            Image(painter, glyph, Modifier.fillMaxSize())
        }
        cursor = end
        i = end
    }
    // Copies the text after the last placeholder, or any unmatched tail.
    if (cursor < text.length) builder.append(text, cursor, text.length)
    // When no emoji was replaced, the builder's copy is discarded in favour of the same plain
    // result as the early return.
    if (inlineContent.isEmpty()) return AnnotatedString(text) to emptyMap()
    return builder.toAnnotatedString() to inlineContent
}

/** True when a joiner, selector or a different skin-tone modifier follows, so the emoji stays as text. */
private fun continuesSequence(base: Int, end: Int, text: String): Boolean {
    // Nothing follows at the end of the text, so the emoji stands alone.
    if (end >= text.length) return false
    // This is the code point after any selector already absorbed by the caller, so only a second
    // selector counts here.
    val next = text.codePointAt(end)
    // 0x1F3FB..0x1F3FF are the skin-tone modifiers; for example "👍🏽" (0x1F44D then 0x1F3FD) stays
    // text.
    return next == ZeroWidthJoiner ||
        next == VariationSelector ||
        next in 0x1F3FB..0x1F3FF && base != next
}

/**
 * An empty string yields 0, which no entry uses, so the lookup returns null.
 */
private fun String.codePointOrZero(): Int = if (isEmpty()) 0 else codePointAt(0)
