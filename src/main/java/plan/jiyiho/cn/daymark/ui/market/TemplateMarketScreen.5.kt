package plan.jiyiho.cn.daymark.ui.market

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import plan.jiyiho.cn.daymark.data.TemplateCatalog
import plan.jiyiho.cn.daymark.domain.MarketTemplate
import plan.jiyiho.cn.daymark.domain.TemplateAccessStates
import plan.jiyiho.cn.daymark.domain.TemplateTagIcon
import plan.jiyiho.cn.daymark.domain.TemplateTagSpec
import plan.jiyiho.cn.daymark.domain.TemplateTagStyle
import plan.jiyiho.cn.daymark.domain.cardTagSpec
import plan.jiyiho.cn.daymark.ui.rememberSoftTick
import plan.jiyiho.cn.daymark.ui.components.TemplateArt
import plan.jiyiho.cn.daymark.ui.components.TemplateLayout
import plan.jiyiho.cn.daymark.ui.components.TemplatePreviewSample
import plan.jiyiho.cn.daymark.ui.components.pressable
import plan.jiyiho.cn.daymark.ui.components.templateTone
import plan.jiyiho.cn.daymark.ui.theme.DaymarkFonts
import plan.jiyiho.cn.daymark.ui.theme.LocalDaymark

// 模板预览卡：96dp 预览槽 + 标题 / 作者（官方封印）/ 双芯片行。
@Composable
private fun MarketCard(
    template: MarketTemplate,
    now: Long,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    draggingModifier: Modifier = Modifier,
) {
    val t = LocalDaymark.current
    val softTick = rememberSoftTick()
    val interaction = remember { MutableInteractionSource() }
    val shape = RoundedCornerShape(18.dp)
    // Keyed only on id, layout and config, so a change to the title, author or access state reuses
    // the converted template instead of rebuilding it.
    val serverTemplate = remember(template.id, template.layout, template.config) {
        TemplateCatalog.fromServer(template)
    }
    val tone = templateTone(serverTemplate, t)
    // The dragging modifier comes before clip, so its drawing is not cut to the rounded shape. The
    // soft tick plays before onClick runs.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .then(draggingModifier)
            .clip(shape)
            .background(t.paper1)
            .border(1.dp, t.line, shape)
            .pressable(interaction, 0.985f, onClick = { softTick(); onClick() }),
    ) {
        Box(
            Modifier
                .fillMaxWidth()
                .height(96.dp)
                .background(tone.background)
                .padding(12.dp),
        ) {
            // The preview is always drawn as selected, whatever the card's own state.
            TemplateArt(
                layout = TemplateLayout.of(serverTemplate.layout),
                tone = tone,
                font = DaymarkFonts.of(serverTemplate.font),
                selected = true,
                card = TemplatePreviewSample.cardForPreview(serverTemplate.name, serverTemplate.card),
                previewId = TemplatePreviewSample.previewIdOf(serverTemplate),
                modifier = Modifier.fillMaxSize(),
            )
        }
        // 卡片底区留白：上 6 / 下 9 / 左右 10。
        Column(Modifier.padding(start = 10.dp, end = 10.dp, top = 6.dp, bottom = 9.dp)) {
            // 标题顶部不额外留白。
            Text(template.title, color = t.ink0, fontSize = 12.5.sp,
                fontFamily = DaymarkFonts.display, letterSpacing = 0.3.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            Row(Modifier.padding(top = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                // A blank username shows the "佚名" placeholder instead of an empty line.
                Text(template.author.username.ifBlank { "佚名" }, color = t.ink2, fontSize = 11.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, fill = false))
                if (template.isOfficialAuthor) {
                    Spacer(Modifier.width(4.dp))
                    OfficialSeal()
                }
            }
            Spacer(Modifier.height(6.dp))
            // 标签芯片 + 状态芯片同一行。
            val owned = template.accessState.state in TemplateAccessStates.owned
            // Owned takes precedence over cooling. The chip shows only while cooldownUntil is
            // strictly after the caller's now, so a past or zero cooldownUntil shows nothing. The
            // countdown moves only when the caller passes a new now.
            val cooling = !owned && template.accessState.cooldownUntil > now
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                TemplateTag(cardTagSpec(template))
                // There is no else branch: a template that is neither owned nor cooling shows just
                // the tag chip.
                when {
                    owned -> TemplateTag(TemplateTagSpec(TemplateTagStyle.OWNED, TemplateTagIcon.CHECK, "已拥有"))
                    cooling -> TemplateTag(TemplateTagSpec(
                        TemplateTagStyle.COOLED, TemplateTagIcon.COOL,
                        "冷却 ${cooldownLeftShort(template.accessState.cooldownUntil, now)}",
                    ))
                }
            }
        }
    }
}
