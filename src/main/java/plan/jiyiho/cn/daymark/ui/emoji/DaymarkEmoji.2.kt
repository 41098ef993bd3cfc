package plan.jiyiho.cn.daymark.ui.emoji

import android.graphics.Bitmap
import android.graphics.Canvas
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

private const val InlineScale = 0.95f

private const val EmojiBitmapPx = 96

private const val ZeroWidthJoiner = 0x200D

private const val VariationSelector = 0xFE0F

val LocalEmojiPainters = staticCompositionLocalOf<Map<DaymarkEmoji, Painter>> {
    emptyMap()
}

@Composable
fun rememberDaymarkEmojiPainters(dark: Boolean): Map<DaymarkEmoji, Painter> {
    val context = LocalContext.current
    // Bitmaps are rebuilt only when the dark flag changes.
    return remember(dark) {
        DaymarkEmoji.entries.associateWith { emoji ->
            val bitmap = Bitmap.createBitmap(
                EmojiBitmapPx,
                EmojiBitmapPx,
                Bitmap.Config.ARGB_8888,
            )
            // When the drawable cannot be loaded, the painter still exists but draws a transparent
            // 96-pixel bitmap.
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
    val emoji = DaymarkEmoji.of(glyph.codePointOrZero())
    val painter = emoji?.let { LocalEmojiPainters.current[it] }
    // Falls back to text when the glyph is not a known emoji or no painter is provided.
    if (painter == null) {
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
    val style = LocalTextStyle.current
    val (annotated, inlineContent) = remember(text, painters, fontSize) {
        buildEmojiText(text, painters, fontSize)
    }
    BasicText(
        text = annotated,
        modifier = modifier,
        style = style.copy(
            color = color,
            fontSize = fontSize,
            lineHeight = lineHeight,
        ),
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
    // Nothing is drawn for empty text, when no painters are provided, or when the width is not
    // positive.
    if (text.isEmpty() || LocalEmojiPainters.current.isEmpty() || width <= 0) return
    val measurer = rememberTextMeasurer()
    val painters = LocalEmojiPainters.current
    val density = LocalDensity.current
    val (annotated, inlineContent) = remember(text, painters, style, width, maxLines) {
        val measured = measurer.measure(
            text = text,
            style = style,
            maxLines = maxLines,
            constraints = Constraints(maxWidth = width),
        )
        buildEmojiText(text, painters, style.fontSize) { offset ->
            with(density) {
                // The placeholder width is the width this offset took in the plain-text layout at
                // the same style and width, so the draft wraps like the measured text.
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

private fun buildEmojiText(
    text: String,
    painters: Map<DaymarkEmoji, Painter>,
    fontSize: TextUnit,
    widthOf: ((Int) -> TextUnit)? = null,
): Pair<AnnotatedString, Map<String, InlineTextContent>> {
    // The placeholder height is derived from the font size, so an unspecified size yields plain
    // text. For example, 20.sp gives a 19.sp glyph.
    if (painters.isEmpty() || text.isEmpty() || fontSize == TextUnit.Unspecified) {
        return AnnotatedString(text) to emptyMap()
    }
    val glyphSize = fontSize * InlineScale
    val builder = AnnotatedString.Builder()
    val inlineContent = mutableMapOf<String, InlineTextContent>()
    var cursor = 0
    var i = 0
    while (i < text.length) {
        val codePoint = text.codePointAt(i)
        var end = i + Character.charCount(codePoint)
        // A following variation selector is folded into the glyph, so the emoji and its selector
        // are replaced by one placeholder and the sequence check then looks past both.
        if (end < text.length && text.codePointAt(end) == VariationSelector) end++
        val glyph = text.substring(i, end)
        val painter = DaymarkEmoji.of(codePoint)?.let(painters::get)
        // An emoji that starts a joiner sequence, or that another modifier follows, stays as plain
        // text, so multi-code-point emoji are never split into an image plus leftover characters.
        if (painter == null || continuesSequence(codePoint, end, text)) {
            i = end
            continue
        }
        if (cursor < i) builder.append(text, cursor, i)
        // The id is keyed on the start offset, so it is unique within one text.
        val id = "dm$i"
        val width = widthOf?.invoke(i) ?: glyphSize
        builder.appendInlineContent(id, glyph)
        inlineContent[id] = InlineTextContent(
            Placeholder(width, glyphSize, PlaceholderVerticalAlign.TextCenter),
        ) {
            Image(painter, glyph, Modifier.fillMaxSize())
        }
        // The cursor moves past the selector, so it is not appended again as text.
        cursor = end
        i = end
    }
    if (cursor < text.length) builder.append(text, cursor, text.length)
    // When no emoji had a painter, the plain string is returned rather than the builder's copy.
    if (inlineContent.isEmpty()) return AnnotatedString(text) to emptyMap()
    return builder.toAnnotatedString() to inlineContent
}

/** True when a joiner, selector or a different skin-tone modifier follows, so the emoji stays as text. */
private fun continuesSequence(base: Int, end: Int, text: String): Boolean {
    if (end >= text.length) return false
    val next = text.codePointAt(end)
    return next == ZeroWidthJoiner ||
        next == VariationSelector ||
        next in 0x1F3FB..0x1F3FF && base != next
}

/**
 * Empty input gives 0 instead of throwing from codePointAt.
 */
private fun String.codePointOrZero(): Int = if (isEmpty()) 0 else codePointAt(0)
