/*
 * Renders the template market's featured card, its list card and the cover block the list card
 * uses, with all colors taken from LocalDaymark. Each card calls storeAction(t, cd, now, acting)
 * once and passes the result to StoreActionButton. The button's tap runs the same onClick as a tap
 * on the card body. Both cards treat a template whose author equals "官方" with a null cd as being
 * read. Each shows at most one tag, which tagSpecOf turns into the spec given to TemplateTag.
 */
package plan.jiyiho.cn.daymark.ui.market

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import plan.jiyiho.cn.daymark.domain.TemplateTagIcon
import plan.jiyiho.cn.daymark.domain.TemplateTagSpec
import plan.jiyiho.cn.daymark.domain.TemplateTagStyle
import plan.jiyiho.cn.daymark.ui.icons.DaymarkIcons
import plan.jiyiho.cn.daymark.ui.theme.DaymarkFonts
import plan.jiyiho.cn.daymark.ui.theme.LocalDaymark

/** 精选置顶卡 */
@Composable
private fun FeaturedCard(t: MarketTemplate, cd: Cooldown?, now: Long, acting: Boolean, onClick: () -> Unit) {
    val colors = LocalDaymark.current
    val action = storeAction(t, cd, now, acting)
    // Both conditions must hold, so any non-null cd hides the reading badge, even on an official
    // template.
    val live = t.author == "官方" && cd == null
    // The clip comes before background and clickable, so the paper2 fill and the press feedback
    // stay inside the rounded corners.
    Column(
        Modifier.padding(horizontal = 18.dp).padding(bottom = 18.dp)
            .border(0.5.dp, colors.line2, RoundedCornerShape(Radius.card)).clip(RoundedCornerShape(Radius.card))
            .background(colors.paper2).clickable(onClick = onClick)
    ) {
        // This is a fixed 140dp hero band filled with a heroBg1-to-heroBg2 gradient.
        Box(
            Modifier.fillMaxWidth().height(140.dp)
                .background(Brush.linearGradient(listOf(colors.heroBg1, colors.heroBg2)))
                .clip(RoundedCornerShape(topStart = Radius.card, topEnd = Radius.card))
        ) {
            Text(
                "本 周 精 选", modifier = Modifier.padding(10.dp).clip(RoundedCornerShape(6.dp))
                    .background(colors.goldFill).padding(horizontal = 7.dp, vertical = 2.dp),
                color = androidx.compose.ui.graphics.Color(0xFF1B1612), fontSize = 10.sp, fontWeight = FontWeight.SemiBold
            )
            // The badge is drawn only when live holds, and it sits in the band's bottom-end
            // corner.
            if (live) Text("● 阅读中", modifier = Modifier.align(Alignment.BottomEnd).padding(10.dp), color = colors.ok, fontSize = 10.5.sp)
        }
        Column(Modifier.fillMaxWidth().padding(16.dp)) {
            Text(t.name, color = colors.ink1, fontSize = 19.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(5.dp))
            Text(t.authorLine, color = colors.ink2, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // cooledTag(cd) wins when it returns non-null. Otherwise the card falls back to t.tag,
            // and a blank tag counts as none. With no tag, the 9dp spacer is skipped as well, so
            // no gap is left.
            val tag = cooledTag(cd) ?: t.tag.takeIf { it.isNotBlank() }
            if (tag != null) {
                Spacer(Modifier.height(9.dp))
                TemplateTag(tagSpecOf(tag, cd))
            }
            Spacer(Modifier.height(14.dp))
            // With fillWidth set to true, the button spans the card's full inner width.
            StoreActionButton(t, action, acting, fillWidth = true) { onClick() }
        }
    }
}

/** 列表卡 */
@Composable
private fun TemplateCard(
    t: MarketTemplate, cd: Cooldown?, now: Long, acting: Boolean, onClick: () -> Unit
) {
    val colors = LocalDaymark.current
    val action = storeAction(t, cd, now, acting)
    val reading = t.author == "官方" && cd == null
    // Official templates get goldLine whatever cd is, because the reading branch covers only a
    // subset of the official branch.
    val borderColor = when {
        reading -> colors.goldLine
        t.author == "官方" -> colors.goldLine
        else -> colors.line2
    }
    Row(
        Modifier.fillMaxWidth().border(0.5.dp, borderColor, RoundedCornerShape(Radius.card))
            .clip(RoundedCornerShape(Radius.card)).background(colors.paper2).clickable(onClick = onClick).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The seal follows only the author check, so it stays on an official cover even when cd is
        // non-null.
        Cover(t, width = 62.dp, height = 84.dp, showOfficialMark = t.author == "官方")
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column whatever width is left, so the button keeps its own
        // size at the end. Long names and author lines ellipsize on one line.
        Column(Modifier.weight(1f).padding(vertical = 2.dp)) {
            Text(t.name, color = colors.ink1, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(3.dp))
            Text(t.authorLine, color = colors.ink2, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // This order differs from FeaturedCard. The reading badge wins over t.tag, so an
            // official template with a null cd shows "● 阅读中". A non-null cd uses only
            // cooledTag(cd), with no fallback to t.tag if that returns null.
            val tag = when {
                reading -> "● 阅读中"
                cd != null -> cooledTag(cd)
                t.tag.isNotBlank() -> t.tag
                else -> null
            }
            if (tag != null) {
                Spacer(Modifier.height(6.dp))
                TemplateTag(tagSpecOf(tag, cd))
            }
        }
        Spacer(Modifier.width(10.dp))
        StoreActionButton(t, action, acting, fillWidth = false) { onClick() }
    }
}

/** 封面 */
@Composable
private fun Cover(
    t: MarketTemplate, width: androidx.compose.ui.unit.Dp, height: androidx.compose.ui.unit.Dp, showOfficialMark: Boolean
) {
    val colors = LocalDaymark.current
    Box(
        Modifier.size(width = width, height = height).clip(RoundedCornerShape(6.dp))
            .background(Brush.linearGradient(listOf(colors.heroBg1, colors.heroBg2))),
        contentAlignment = Alignment.BottomStart
    ) {
        // The font size scales with the cover's width. For example, 62dp gives 62 × 0.34 = 21.08,
        // which is used directly as 21.08sp.
        Text(
            t.initial, modifier = Modifier.padding(8.dp),
            color = colors.ink1, fontFamily = DaymarkFonts.display, fontSize = (width * 0.34f).value.sp, fontWeight = FontWeight.Bold
        )
        // The seal sits in the top-end corner, opposite the initial at bottom-start, so the two
        // don't overlap.
        if (showOfficialMark) {
            Box(Modifier.align(Alignment.TopEnd).padding(4.dp)) { OfficialSeal() }
        }
    }
}
