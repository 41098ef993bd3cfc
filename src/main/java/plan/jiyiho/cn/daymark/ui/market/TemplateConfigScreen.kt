/*
 * A form screen for editing a template draft's configuration: description, font, five palette
 * colours, date style, and which settings users may change. The form is parsed once from the
 * draft's config JSON and remembered; every control reads from it and writes back into it. The
 * colour and permission rows are built from lists of label, current value and setter, so each
 * group renders in one loop. The preview draws TemplateArt with the form's palette and font.
 * Saving rebuilds the JSON from the form and the current draft, stores it on the draft and then
 * calls onBack. The save button stays disabled until all five colours pass the hex check.
 */
package plan.jiyiho.cn.daymark.ui.market

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import plan.jiyiho.cn.daymark.domain.TemplateDateStyles
import plan.jiyiho.cn.daymark.ui.components.FieldLabel
import plan.jiyiho.cn.daymark.ui.components.InkButton
import plan.jiyiho.cn.daymark.ui.components.SettingsScaffold
import plan.jiyiho.cn.daymark.ui.components.TemplateArt
import plan.jiyiho.cn.daymark.ui.components.TemplateLayout
import plan.jiyiho.cn.daymark.ui.components.paletteTone
import plan.jiyiho.cn.daymark.ui.theme.DaymarkFonts
import plan.jiyiho.cn.daymark.ui.theme.LocalDaymark
import plan.jiyiho.cn.daymark.ui.theme.templateColor

/**
 * 模板配置：简介、字体、五个色值、日期样式与允许使用者调整的项。表单从 [draft] 的配置读出，
 * 五个色值都是 6 或 8 位十六进制（[TemplateConfigDefaults.isHex]）才能保存；保存写回 [draft]。
 */
@Composable
fun TemplateConfigScreen(
    draft: TemplatePublishDraft,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = LocalDaymark.current
    // The form is remembered with no key, so it is parsed only when the screen enters composition;
    // later changes to draft.configJson are not re-read.
    val form = remember { parseTemplateConfig(draft.configJson) }
    // Each triple captures the value as of this composition; its setter writes straight into the
    // form.
    val hexes = listOf(
        Triple("底色", form.background) { v: String -> form.background = v },
        Triple("文字", form.ink) { v: String -> form.ink = v },
        Triple("次要文字", form.muted) { v: String -> form.muted = v },
        Triple("强调色", form.accent) { v: String -> form.accent = v },
        Triple("线条", form.line) { v: String -> form.line = v },
    )
    // One flag drives both the save button's enabled state and the hint under the colour fields.
    val valid = hexes.all { TemplateConfigDefaults.isHex(it.second) }
    val allows = listOf(
        Triple("字号", form.allowFontScale) { v: Boolean -> form.allowFontScale = v },
        Triple("秒数", form.allowSeconds) { v: Boolean -> form.allowSeconds = v },
        Triple("强调色", form.allowAccent) { v: Boolean -> form.allowAccent = v },
        Triple("底色", form.allowBackground) { v: Boolean -> form.allowBackground = v },
        Triple("日期", form.allowDate) { v: Boolean -> form.allowDate = v },
        Triple("标题", form.allowTitle) { v: Boolean -> form.allowTitle = v },
    )
    SettingsScaffold("模板配置", onBack, modifier) {
        // The tone is recomputed from the form on each composition, so the preview tracks edits;
        // colours that do not parse fall back to the theme's colours for that role.
        val tone = paletteTone(form.palette(), colors)
        Box(
            Modifier.padding(top = 14.dp).fillMaxWidth().height(120.dp).clip(RoundedCornerShape(16.dp)).background(tone.background).padding(14.dp),
        ) {
            // The preview uses the draft's layout and card rows with selected set, so the accent
            // is drawn at full strength.
            TemplateArt(
                layout = TemplateLayout.of(draft.layout),
                tone = tone,
                font = DaymarkFonts.of(form.font),
                card = draft.card,
                selected = true,
                modifier = Modifier.fillMaxSize(),
            )
        }
        Spacer(Modifier.height(14.dp))
        FieldLabel("简介")
        MarketField(form.description, { form.description = it }, "一句话说说这套模板", singleLine = false)
        Spacer(Modifier.height(14.dp))
        FieldLabel("字体")
        ChoiceChips(listOf("serif" to "衬线", "sans" to "无衬线", "mono" to "等宽"), form.font) { form.font = it }
        Spacer(Modifier.height(14.dp))
        FieldLabel("配色")
        hexes.forEach { (label, value, set) ->
            Row(Modifier.padding(bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier.size(22.dp).clip(CircleShape).background(templateColor(value, colors.paper1)).border(1.dp, colors.line, CircleShape),
                )
                Spacer(Modifier.width(10.dp))
                Text(label, color = colors.ink1, fontSize = 12.5.sp, modifier = Modifier.width(64.dp))
                // Each field flags its own error, independent of the shared valid flag.
                MarketField(value, set, "#RRGGBB", Modifier.weight(1f), error = !TemplateConfigDefaults.isHex(value))
            }
        }
        if (!valid) Text("色值要写成 6 位或 8 位十六进制，如 #FAF8F2", color = colors.accent, fontSize = 12.sp)
        Spacer(Modifier.height(14.dp))
        FieldLabel("日期样式")
        ChoiceChips(
            listOf(TemplateDateStyles.YMD to "年月日", TemplateDateStyles.MD to "只写月日"),
            form.dateStyle,
        ) { form.dateStyle = it }
        Spacer(Modifier.height(14.dp))
        FieldLabel("使用者可以调整")
        allows.forEach { (label, on, set) ->
            Row(Modifier.padding(bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(label, color = colors.ink1, fontSize = 12.5.sp, modifier = Modifier.width(64.dp))
                // The on/off chips map back to the boolean setter; choosing "on" sets the flag to
                // true.
                ChoiceChips(listOf("on" to "可调", "off" to "锁定"), if (on) "on" else "off") { set(it == "on") }
            }
        }
        Spacer(Modifier.height(18.dp))
        InkButton("保存配置", {
            // The new JSON is built from the form with the existing config JSON and the draft's
            // layout passed in; control then returns through onBack.
            draft.configJson = form.json(draft.configJson, draft.layout)
            onBack()
        }, Modifier.fillMaxWidth(), enabled = valid, height = 46.dp)
    }
}
