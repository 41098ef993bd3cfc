/*
 * Renders a list of post blocks as a vertical Compose column, choosing a layout per block type and
 * falling back to a plain paragraph for unknown types. BlockBody drops blank blocks, then hands
 * each block to a private renderer. Every text-bearing renderer goes through BlockText, which
 * skips blank strings and turns an optional line limit into ellipsis truncation. The compact flag
 * shrinks sizes and gaps throughout, and fullWidthMode changes headings, quotes and dot-prefixed
 * lines. Image blocks resolve a source address from the name map first and the image list second,
 * showing a placeholder when neither yields one.
 */
package plan.jiyiho.cn.daymark.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import plan.jiyiho.cn.daymark.domain.PostBlock
import plan.jiyiho.cn.daymark.ui.emoji.EmojiText
import plan.jiyiho.cn.daymark.ui.icons.DaymarkIcons
import plan.jiyiho.cn.daymark.ui.theme.DaymarkFonts
import plan.jiyiho.cn.daymark.ui.theme.LocalDaymark

/**
 * 块文档的可视渲染。compact=窄卡排版；maxLines!=null 时各文本块按行数折叠。
 * 块类型：moment/c/q/h1/hr/big/img/sig，其余类型按普通段落渲染。
 */
@Composable
fun BlockBody(
    blocks: List<PostBlock>,
    images: List<String>,
    modifier: Modifier = Modifier,
    blockImages: Map<String, String> = emptyMap(),
    compact: Boolean = false,
    maxLines: Int? = null,
    onImageClick: ((String) -> Unit)? = null,
    /** 全屏阅读态：h1 带金色竖条，「·」起首的行渲染为列表行，引用块加底色。 */
    fullWidthMode: Boolean = false,
) {
    // Keyed on the blocks list, so the filter reruns only when a different list arrives, not on
    // every recomposition.
    val visible = remember(blocks) { blocks.filterNot { it.isBlank } }
    // With no visible blocks nothing is emitted at all, so the caller gets no empty column taking
    // space.
    if (visible.isEmpty()) return
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(if (compact) 8.dp else 11.dp),
    ) {
        // The name, dir, n and unit fields are only read for moment blocks, and block.name for img
        // blocks; every other type uses only block.text.
        visible.forEach { block ->
            when (block.type) {
                "moment" -> MomentBlock(
                    addresser = block.name,
                    addressee = block.dir,
                    content = block.n,
                    source = block.unit,
                    compact = compact,
                )
                "c" -> BlockText(
                    block.text,
                    style = paragraphStyle(compact),
                    color = LocalDaymark.current.accent,
                    maxLines = maxLines,
                )
                "q" -> BlockQuote(block.text, compact, fullWidthMode)
                "h1" -> {
                    // Only headings change shape with fullWidthMode; compact is ignored here, so
                    // the full-width heading is always 18sp.
                    if (fullWidthMode) {
                        // 全屏阅读态：金色竖条 + 大号标题。
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // A fixed 3 by 19dp bar with 2dp rounded corners, vertically centred
                            // against the heading text by the Row.
                            Box(
                                Modifier
                                    .size(width = 3.dp, height = 19.dp)
                                    .clip(RoundedCornerShape(2.dp))
                                    .background(LocalDaymark.current.goldFill),
                            )
                            Spacer(Modifier.width(9.dp))
                            BlockText(
                                block.text,
                                style = TextStyle(
                                    fontSize = 18.sp,
                                    fontWeight = FontWeight.Medium,
                                    fontFamily = DaymarkFonts.display,
                                    letterSpacing = 0.3.sp,
                                    lineHeight = 26.sp,
                                ),
                                color = LocalDaymark.current.ink0,
                            )
                        }
                    } else {
                        // Outside full-width mode the heading scales with compact: 16sp on 22sp
                        // lines, or 21sp on 29sp lines.
                        BlockText(
                            block.text,
                            style = TextStyle(
                                fontSize = if (compact) 16.sp else 21.sp,
                                fontWeight = FontWeight.Medium,
                                fontFamily = DaymarkFonts.display,
                                letterSpacing = 0.3.sp,
                                lineHeight = if (compact) 22.sp else 29.sp,
                            ),
                            color = LocalDaymark.current.ink0,
                        )
                    }
                }
                "hr" -> Hairline()
                "big" -> BlockText(
                    block.text,
                    style = TextStyle(
                        fontSize = if (compact) 26.sp else 30.sp,
                        fontWeight = FontWeight.Medium,
                        fontFamily = DaymarkFonts.display,
                        letterSpacing = 0.6.sp,
                        textAlign = TextAlign.Center,
                        lineHeight = if (compact) 34.sp else 40.sp,
                    ),
                    color = LocalDaymark.current.ink0,
                    modifier = Modifier.fillMaxWidth(),
                )
                "img" -> {
                    // 先按块名查地址表，查不到再在图片列表里找包含块名的地址。
                    val local = remember(images, blockImages, block.name) {
                        // Example: with no "p1" key in blockImages and images ["a/p1.jpg",
                        // "b/p2.jpg"], the first entry containing "p1" wins, giving "a/p1.jpg". A
                        // blank name skips the list search and yields null, which BlockImage shows
                        // as the placeholder.
                        blockImages[block.name]
                            ?: block.name.takeIf { it.isNotBlank() }?.let { n -> images.firstOrNull { it.contains(n) } }
                    }
                    // Passing a null source here selects the placeholder branch instead of loading
                    // anything.
                    BlockImage(block.name, local, compact, onImageClick)
                }
                "sig" -> BlockSignature()
                // 全屏态下「·」起首的行渲染为列表行，其余按段落。
                else -> if (fullWidthMode && block.text.trimStart().startsWith("·")) {
                    // Only this branch and the "c" and plain-paragraph branches pass maxLines on,
                    // so headings, quotes, big text and moments are never truncated.
                    ListLine(block.text, maxLines)
                } else {
                    // Compact cards use the softer ink1 for body text, while full layouts use
                    // ink0.
                    BlockText(
                        block.text,
                        style = paragraphStyle(compact),
                        color = if (compact) LocalDaymark.current.ink1 else LocalDaymark.current.ink0,
                        maxLines = maxLines,
                    )
                }
            }
        }
    }
}

/**
 * Shared by paragraphs, "c" blocks, quotes and list lines: 13.5sp on 21sp lines when compact,
 * 15.5sp on 26sp lines otherwise.
 */
private fun paragraphStyle(compact: Boolean) = TextStyle(
    fontSize = if (compact) 13.5.sp else 15.5.sp,
    lineHeight = if (compact) 21.sp else 26.sp,
)

/** 单块文本，经 [EmojiText] 输出；maxLines 给出时超出部分以省略号结尾。 */
@Composable
private fun BlockText(
    text: String,
    style: TextStyle,
    color: Color,
    modifier: Modifier = Modifier,
    maxLines: Int? = null,
) {
    // A blank string emits no node, so the parent column adds no spacing gap for it.
    if (text.isBlank()) return
    // 字号 / 行高同时通过 LocalTextStyle 下传给内容。
    CompositionLocalProvider(LocalTextStyle provides style) {
        // A null maxLines means unlimited lines with clipping; for example, maxLines = 3 cuts the
        // text after its third line and ends it with an ellipsis.
        EmojiText(
            text = text,
            modifier = modifier,
            color = color,
            fontSize = style.fontSize,
            lineHeight = style.lineHeight,
            maxLines = maxLines ?: Int.MAX_VALUE,
            overflow = if (maxLines != null) TextOverflow.Ellipsis else TextOverflow.Clip,
        )
    }
}

/** 引用块：accent 色左线 + 斜体正文；全屏态加轻底。 */
@Composable
private fun BlockQuote(text: String, compact: Boolean, fullWidthMode: Boolean = false) {
    // The theme is read before the blank check, so a composable call runs even when the quote
    // returns early.
    val daymark = LocalDaymark.current
    if (text.isBlank()) return
    // In full-width mode the tint has square left corners and 10dp rounded right corners, and its
    // 12 by 9dp padding is applied before the line is drawn.
    val bg = if (fullWidthMode) {
        Modifier
            .background(
                daymark.accentSoft.copy(alpha = 0.55f),
                RoundedCornerShape(topStart = 0.dp, topEnd = 10.dp, bottomEnd = 10.dp, bottomStart = 0.dp),
            )
            .padding(horizontal = 12.dp, vertical = 9.dp)
    } else {
        // Outside full-width mode no tint or padding is added, so the line sits at the box's own
        // left edge.
        Modifier
    }
    Box(
        Modifier
            .then(bg)
            .drawBehind {
                // Because drawBehind follows the optional tint padding, it draws within the inner
                // bounds: in full-width mode the line starts 12dp inside the tint and is 9dp short
                // at the top and bottom. The 2dp stroke centred at 1.5dp covers roughly 0.5 to
                // 2.5dp, and the 10dp start padding keeps the text clear of it.
                val x = 1.5.dp.toPx()
                // 贯穿全高的单色竖线
                drawLine(
                    color = daymark.accent,
                    start = Offset(x, 0f),
                    end = Offset(x, size.height),
                    strokeWidth = 2.dp.toPx(),
                )
            }
            .padding(start = 10.dp, end = 2.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // No maxLines is passed, so quotes always show in full, even inside truncated cards.
        BlockText(
            text,
            color = if (fullWidthMode) daymark.accent else daymark.ink1,
            style = paragraphStyle(compact).copy(fontStyle = FontStyle.Italic),
        )
    }
}

/** 列表行：金色圆点 + 正文（全屏态下「·」起首的行）。 */
@Composable
private fun ListLine(text: String, maxLines: Int? = null) {
    val daymark = LocalDaymark.current
    // Example: "  · buy milk" trims to "· buy milk", drops the dot to " buy milk", and trims again
    // to "buy milk".
    val body = text.trimStart().drop(1).trimStart() // 去掉「·」本身留正文
    // A line holding only the dot, such as "·", leaves an empty body and renders nothing, not a
    // bare bullet.
    if (body.isBlank()) return
    Row(
        Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Top,
    ) {
        // With the Row aligned to the top, the 9dp top padding drops the 4dp dot beside the first
        // text line rather than at the row's top edge.
        Box(
            Modifier
                .padding(top = 9.dp)
                .size(4.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(daymark.goldFill),
        )
        // List lines always use the full-size paragraph style, whatever compact is set to
        // elsewhere.
        Spacer(Modifier.width(10.dp))
        // The weight gives the text the remaining width, so long items wrap beside the dot instead
        // of pushing past the row.
        BlockText(
            body,
            modifier = Modifier.weight(1f),
            style = paragraphStyle(false),
            color = daymark.ink1,
            maxLines = maxLines,
        )
    }
}

/** 署名块：居中的 DAYMARK 字样。 */
@Composable
private fun BlockSignature() {
    // The signature text is fixed and reads nothing from the block.
    val daymark = LocalDaymark.current
    BlockText(
        "DAYMARK",
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 2.dp),
        style = TextStyle(
            fontSize = 10.sp,
            letterSpacing = 2.8.sp,
            textAlign = TextAlign.Center,
            lineHeight = 14.sp,
        ),
        color = daymark.ink2,
    )
}

/**
 * 配图块：有地址→加载远程图（加载中显示转圈）；无地址→占位提示。
 * 给出 onImageClick 时图块可点，点击回调收到图片地址。
 */
@Composable
private fun BlockImage(
    ref: String,
    source: String?,
    compact: Boolean,
    onImageClick: ((String) -> Unit)?,
) {
    val daymark = LocalDaymark.current
    val shape = RoundedCornerShape(12.dp)
    // Both the placeholder and the loaded image use the same fixed height, so the layout does not
    // jump when the image loads: 156dp compact, 208dp otherwise.
    val height = if (compact) 156.dp else 208.dp
    // The placeholder keeps the same clipped shape, fill and border as the image frame, but it is
    // never clickable.
    if (source == null) {
        Box(
            Modifier
                .fillMaxWidth()
                .height(height)
                .clip(shape)
                .background(daymark.paper2)
                .border(1.dp, daymark.line, shape),
            contentAlignment = Alignment.Center,
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Icon(DaymarkIcons.image, null, tint = daymark.ink2, modifier = Modifier.size(18.dp))
                Spacer(Modifier.height(6.dp))
                Text("配图已不在", color = daymark.ink2, fontSize = 11.sp)
            }
        }
    } else {
        // A null result here selects the spinner branch below; once a bitmap arrives, the same box
        // shows it.
        val bm = rememberRemotePhoto(source)
        // Remembered once per composition so the press state survives recompositions of this
        // block.
        val interaction = remember { MutableInteractionSource() }
        Box(
            Modifier
                .fillMaxWidth()
                .height(height)
                .clip(shape)
                .background(daymark.paper2)
                .border(1.dp, daymark.line, shape)
                .then(
                    if (onImageClick != null) {
                        // The click handler and thumbnail anchor are attached only when a callback
                        // is supplied, and the callback receives the resolved source address, not
                        // the block name.
                        Modifier
                            .photoThumbAnchor(photoAnchorKey(source)).pressable(interaction, pressedScale = 0.985f) { onImageClick(source) }
                    } else {
                        Modifier
                    },
                ),
            contentAlignment = Alignment.Center,
        ) {
            // ContentScale.Crop fills the fixed-height frame, cutting the image to fit rather than
            // letterboxing it.
            if (bm != null) {
                Image(
                    bitmap = bm,
                    contentDescription = "配图",
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxWidth().height(height).photoBlurIn(photoRevealKey(source, 1440)),
                )
            } else {
                CircularProgressIndicator(
                    Modifier.size(18.dp),
                    strokeWidth = 1.5.dp,
                    color = daymark.ink2,
                )
            }
        }
    }
}

/**
 * 时刻块：一行内底线对齐——addresser（空则显示「未命名时刻」）· addressee（小字）·
 * content（大字）· source（右侧小字）。
 */
@Composable
private fun MomentBlock(addresser: String, addressee: String, content: String, source: String, compact: Boolean) {
    // All row children align on their text baselines, so the large content and the small side
    // labels share one bottom line.
    val daymark = LocalDaymark.current
    val shape = RoundedCornerShape(8.dp)
    val contentSize = if (compact) 24.sp else 28.sp
    // The name line height is 1.25 times its size, for example 17sp compact gives 21.25sp; content
    // uses 1.15, so 24sp gives 27.6sp.
    val nameSize = if (compact) 17.sp else 19.sp
    Row(
        Modifier
            .fillMaxWidth()
            .clip(shape)
            .border(1.dp, daymark.line, shape)
            .padding(horizontal = 11.dp, vertical = 9.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        // 名字在最左。
        BlockText(
            text = addresser.ifBlank { "未命名时刻" },
            modifier = Modifier.weight(1f, fill = false).alignByBaseline(),
            style = TextStyle(
                fontSize = nameSize,
                fontWeight = FontWeight.Medium,
                fontFamily = DaymarkFonts.display,
                lineHeight = nameSize * 1.25f,
            ),
            color = daymark.ink0,
        )
        // The addressee and its spacer are emitted only when the addressee is non-blank, so a
        // missing one leaves no gap.
        if (addressee.isNotBlank()) {
            Spacer(Modifier.width(8.dp))
            BlockText(
                addressee,
                modifier = Modifier.alignByBaseline(),
                style = TextStyle(fontSize = 11.5.sp, lineHeight = 16.sp),
                color = daymark.ink1,
            )
        }
        // This spacer is unconditional, so a blank content value still leaves 8dp after the name,
        // even though BlockText itself draws nothing.
        Spacer(Modifier.width(8.dp))
        BlockText(
            content,
            modifier = Modifier.alignByBaseline(),
            style = TextStyle(
                fontSize = contentSize,
                fontFamily = DaymarkFonts.display,
                letterSpacing = (-0.5).sp,
                lineHeight = contentSize * 1.15f,
            ),
            color = daymark.ink0,
        )
        // The source and its 4dp spacer are likewise skipped when blank, so the row then ends at
        // the content.
        if (source.isNotBlank()) {
            Spacer(Modifier.width(4.dp))
            BlockText(
                source,
                modifier = Modifier.alignByBaseline().padding(bottom = 3.dp),
                style = TextStyle(fontSize = 11.sp, lineHeight = 15.sp),
                color = daymark.ink2,
            )
        }
    }
}
