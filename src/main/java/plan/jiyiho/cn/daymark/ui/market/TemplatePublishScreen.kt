package plan.jiyiho.cn.daymark.ui.market

import android.widget.Toast
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusEvent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import plan.jiyiho.cn.daymark.data.account.AccountStore
import plan.jiyiho.cn.daymark.data.account.TemplateCardPreview
import plan.jiyiho.cn.daymark.data.account.TemplateCreatorLimits
import plan.jiyiho.cn.daymark.data.account.TemplateMarketApi
import plan.jiyiho.cn.daymark.domain.TemplateAccessModes
import plan.jiyiho.cn.daymark.domain.TemplateGroups
import plan.jiyiho.cn.daymark.domain.TemplatePublishLimits
import plan.jiyiho.cn.daymark.domain.TemplateStatuses
import plan.jiyiho.cn.daymark.domain.TemplateUploadReceipt
import plan.jiyiho.cn.daymark.domain.mergedFromServerMessage
import plan.jiyiho.cn.daymark.ui.components.EmptyState
import plan.jiyiho.cn.daymark.ui.components.FieldLabel
import plan.jiyiho.cn.daymark.ui.components.GhostButton
import plan.jiyiho.cn.daymark.ui.components.InkButton
import plan.jiyiho.cn.daymark.ui.components.PaneActionRow
import plan.jiyiho.cn.daymark.ui.components.Segmented
import plan.jiyiho.cn.daymark.ui.components.SettingsScaffold
import plan.jiyiho.cn.daymark.ui.components.TemplateArt
import plan.jiyiho.cn.daymark.ui.components.TemplateLayout
import plan.jiyiho.cn.daymark.ui.components.paletteTone
import plan.jiyiho.cn.daymark.ui.components.pressable
import plan.jiyiho.cn.daymark.ui.icons.DaymarkIcons
import plan.jiyiho.cn.daymark.ui.theme.DaymarkFonts
import plan.jiyiho.cn.daymark.ui.theme.LocalDaymark

/** 版式的可选值与叫法。 */
internal val LayoutChoices = listOf(
    "hero" to "大字", "stack" to "叠排", "ring" to "圆环", "split" to "分栏", "poster" to "海报", "custom" to "自定义卡面",
)

/** 获取方式选项卡的叫法、说明与图标；未知的方式按原值显示。 */
private fun accessCardSpecOf(key: String): AccessCardSpec = when (key) {
    TemplateAccessModes.FREE -> AccessCardSpec(key, "免费", "所有人都能获取", DaymarkIcons.free)
    TemplateAccessModes.PRICE -> AccessCardSpec(key, "迹点定价", "付一次迹点，永久拥有", DaymarkIcons.markSeal)
    TemplateAccessModes.MEMBER -> AccessCardSpec(key, "会员专属", "会员期内可用", DaymarkIcons.crown)
    TemplateAccessModes.FOLLOW -> AccessCardSpec(key, "关注解锁", "关注你就能获取", DaymarkIcons.plus)
    TemplateAccessModes.MEMBER_OR_FOLLOW -> AccessCardSpec(key, "会员或关注", "会员直接用，或关注后获取", DaymarkIcons.crown)
    TemplateAccessModes.TRIAL -> AccessCardSpec(key, "限时试用", "关注后试用几天", DaymarkIcons.clock)
    TemplateAccessModes.SUBSCRIBE -> AccessCardSpec(key, "订阅", "按期付迹点", DaymarkIcons.clock)
    else -> AccessCardSpec(key, key, "", DaymarkIcons.Tag)
}

/**
 * 发布模板：标题、分组、版式、获取方式（价格 / 试用 / 会员免费的档位来自 template_limits）、
 * 配色字体（[onOpenConfig]）、自定义卡面（逐行 JSON 或 HTML，先复制提示给外部 AI，再粘回检查），
 * 提交后显示服务端的审核状态。表单写在 [draft] 上，离开页面再回来不丢。
 */
@Composable
fun TemplatePublishScreen(
    draft: TemplatePublishDraft,
    onBack: () -> Unit,
    onOpenConfig: () -> Unit,
    onOpenMine: () -> Unit,
    onLogin: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = LocalDaymark.current
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    val api = remember { TemplateMarketApi() }
    val token = remember { AccountStore(context.applicationContext).load()?.token }
    var limits by remember { mutableStateOf<TemplateCreatorLimits?>(null) }
    var limitsError by remember { mutableStateOf<String?>(null) }
    var attempt by remember { mutableIntStateOf(0) }
    // Price range and trial days read back from a refusal, for when the limits leave them open.
    var hints by remember { mutableStateOf<TemplatePublishLimits?>(null) }
    var htmlMode by remember { mutableStateOf(draft.cardHtml.isNotBlank()) }
    var temperament by remember { mutableStateOf("") }
    var preview by remember { mutableStateOf<TemplateCardPreview?>(null) }
    var previewBusy by remember { mutableStateOf(false) }
    var previewError by remember { mutableStateOf<String?>(null) }
    var uploading by remember { mutableStateOf(false) }
    var uploadError by remember { mutableStateOf<String?>(null) }
    var receipt by remember { mutableStateOf<TemplateUploadReceipt?>(null) }

    LaunchedEffect(token, attempt) {
        if (token == null) return@LaunchedEffect
        limitsError = null
        runCatching { api.limits(token) }
            .onSuccess { limits = it }
            .onFailure { limitsError = it.message ?: "没读到发布额度" }
    }

    fun copy(text: String?) {
        if (text == null) return
        clipboard.setText(AnnotatedString(text))
        Toast.makeText(context, "已复制", Toast.LENGTH_SHORT).show()
    }

    SettingsScaffold("发布模板", onBack, modifier) {
        val current = limits
        val done = receipt
        when {
            token == null -> EmptyState("登录后才能发布模板", actionLabel = "去登录", onAction = onLogin)
            done != null -> {
                EmptyState(
                    "已提交 · ${TemplateStatuses.label(done.status)}",
                    done.message.ifBlank { null },
                    actionLabel = "看我的作品",
                    onAction = onOpenMine,
                )
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    GhostButton("再发一套", { receipt = null })
                }
            }
            current == null && limitsError != null -> EmptyState(limitsError!!, actionLabel = "重试", onAction = { attempt++ })
            current == null -> EmptyState("正在读取发布额度…")
            else -> {
                Spacer(Modifier.height(14.dp))
                FieldLabel("标题")
                MarketField(draft.title, { draft.title = it }, "给这套模板起个名字")
                Spacer(Modifier.height(14.dp))
                FieldLabel("分组")
                ChoiceChips(TemplateGroups.order.map { it to TemplateGroups.label(it) }, draft.groupKey) { draft.groupKey = it }
                Spacer(Modifier.height(14.dp))
                FieldLabel("版式")
                ChoiceChips(LayoutChoices, draft.layout, draft::chooseLayout)
                Spacer(Modifier.height(14.dp))
                FieldLabel("获取方式")
                current.accessOptions.map(::accessCardSpecOf).forEach { spec ->
                    AccessOptionCard(spec, spec.key == draft.access) { draft.access = spec.key }
                    Spacer(Modifier.height(8.dp))
                }
                AccessTerms(draft, current, hints)
                Spacer(Modifier.height(14.dp))
                FieldLabel("配色与字体")
                val form = remember(draft.configJson) { parseTemplateConfig(draft.configJson) }
                PaneActionRow("模板配置", "${form.background} · ${form.font} · 日期 ${form.dateStyle}", onOpenConfig)
                if (draft.layout == "custom") {
                    Spacer(Modifier.height(14.dp))
                    FieldLabel("卡面")
                    if (current.htmlAllowed) {
                        Segmented(
                            listOf("diy" to "逐行", "html" to "HTML"),
                            if (htmlMode) "html" else "diy",
                            { htmlMode = it == "html"; preview = null },
                            Modifier.fillMaxWidth().padding(bottom = 10.dp),
                        )
                    }
                    if (!htmlMode) {
                        MarketField(temperament, { temperament = it }, "想要的气质（选填），如 安静、复古")
                        Spacer(Modifier.height(8.dp))
                        GhostButton("复制给 AI 的提示", { copy(buildCardPrompt(current.cardSpec, temperament)) }, enabled = current.cardSpec != null)
                        Spacer(Modifier.height(8.dp))
                    }
                    MarketField(
                        if (htmlMode) draft.cardHtml else draft.cardJson,
                        { if (htmlMode) draft.cardHtml = it else draft.cardJson = it },
                        if (htmlMode) "粘贴卡面 HTML" else "把 AI 回的 JSON 粘在这里",
                        singleLine = false,
                    )
                    Spacer(Modifier.height(8.dp))
                    GhostButton("检查卡面", {
                        val pasted = if (htmlMode) draft.cardHtml else draft.cardJson
                        val html = htmlMode
                        scope.launch {
                            previewBusy = true
                            previewError = null
                            runCatching {
                                if (html) {
                                    api.previewCard(token, html = pasted)
                                } else {
                                    api.previewCard(token, card = cardArrayFromPasted(pasted) ?: error("没认出卡面 JSON：粘整份，或只粘 card 数组"))
                                }
                            }.onSuccess { p ->
                                preview = p
                                // Only a card the check did not refuse goes into the config.
                                draft.card = if (p.rejected == null) p.card else emptyList()
                                if (draft.card.isNotEmpty() || draft.configJson.isNotBlank()) draft.configJson = withCard(draft.configJson, draft.card)
                            }.onFailure { previewError = it.message ?: "检查没成功" }
                            previewBusy = false
                        }
                    }, loading = previewBusy)
                    previewError?.let { Text(it, color = colors.accent, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp)) }
                    preview?.let { p ->
                        val reasons = listOfNotNull(p.rejected) + p.issues.map { "第 ${it.i} 行：${it.why}" }
                        reasons.forEach { Text(it, color = colors.accent, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp)) }
                        if (reasons.isNotEmpty() && !htmlMode) {
                            Spacer(Modifier.height(6.dp))
                            GhostButton("复制修改指令", { copy(buildCardFixInstruction(draft.cardJson, p.issues, p.rejected)) })
                        }
                    }
                    if (draft.card.isNotEmpty()) {
                        Spacer(Modifier.height(10.dp))
                        val tone = paletteTone(form.palette(), colors)
                        Box(
                            Modifier.fillMaxWidth().height(140.dp).clip(RoundedCornerShape(16.dp)).background(tone.background).padding(14.dp),
                        ) {
                            TemplateArt(
                                layout = TemplateLayout.CUSTOM,
                                tone = tone,
                                font = DaymarkFonts.of(form.font),
                                card = draft.card,
                                selected = true,
                                modifier = Modifier.fillMaxSize(),
                            )
                        }
                    }
                }
                uploadError?.let { Text(it, color = colors.accent, fontSize = 12.sp, modifier = Modifier.padding(top = 12.dp)) }
                Spacer(Modifier.height(18.dp))
                InkButton("提交审核", {
                    val custom = draft.layout == "custom"
                    scope.launch {
                        uploading = true
                        uploadError = null
                        runCatching {
                            api.upload(
                                token,
                                draft.title.trim(),
                                draft.groupKey,
                                draft.layout,
                                draft.access,
                                draft.trialDays.toIntOrNull() ?: 0,
                                draft.price.toIntOrNull() ?: 0,
                                draft.memberFree,
                                draft.configJson.ifBlank { TemplateConfigForm().json("", draft.layout) },
                                card = if (custom && !htmlMode) draft.card else emptyList(),
                                cardHtml = if (custom && htmlMode) draft.cardHtml else "",
                                subscribeDays = draft.subscribeDays.toIntOrNull() ?: 0,
                            )
                        }.onSuccess {
                            receipt = it
                            preview = null
                            draft.reset()
                        }.onFailure {
                            uploadError = it.message ?: "提交没成功"
                            hints = hints.mergedFromServerMessage(it.message)
                        }
                        uploading = false
                    }
                }, Modifier.fillMaxWidth(), enabled = draft.title.isNotBlank(), loading = uploading, height = 46.dp)
            }
        }
    }
}

/** 按获取方式显示价格、试用 / 订阅天数与会员免费的档位。 */
@Composable
private fun AccessTerms(draft: TemplatePublishDraft, limits: TemplateCreatorLimits, hints: TemplatePublishLimits?) {
    val access = draft.access
    val priced = access == TemplateAccessModes.PRICE || access == TemplateAccessModes.SUBSCRIBE
    if (priced) {
        val min = limits.priceMin ?: hints?.priceMin
        val max = limits.priceCap ?: hints?.priceMax
        Spacer(Modifier.height(6.dp))
        FieldLabel(if (min != null && max != null) "价格（$min–$max 迹点）" else "价格（迹点）")
        MarketField(draft.price, { v -> draft.price = v.filter { it.isDigit() } }, "迹点")
    }
    if (access == TemplateAccessModes.TRIAL) {
        val days = limits.trialDaysAllowed.ifEmpty { hints?.trialDays.orEmpty() }
        Spacer(Modifier.height(6.dp))
        FieldLabel("试用天数")
        ChoiceChips(days.map { "$it" to "$it 天" }, draft.trialDays) { draft.trialDays = it }
    }
    if (access == TemplateAccessModes.SUBSCRIBE) {
        Spacer(Modifier.height(6.dp))
        FieldLabel("每期天数")
        ChoiceChips(limits.subscribeDaysAllowed.map { "$it" to "$it 天" }, draft.subscribeDays) { draft.subscribeDays = it }
    }
    if (priced) {
        Spacer(Modifier.height(6.dp))
        FieldLabel("会员")
        ChoiceChips(listOf("0" to "会员照常付", "1" to "会员免费"), if (draft.memberFree) "1" else "0") { draft.memberFree = it == "1" }
    }
}

@Composable
private fun AccessOptionCard(spec: AccessCardSpec, selected: Boolean, onClick: () -> Unit) {
    val colors = LocalDaymark.current
    val shape = RoundedCornerShape(14.dp)
    val source = remember { MutableInteractionSource() }
    Row(
        Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(if (selected) colors.paper2 else colors.paper1)
            .border(1.dp, if (selected) colors.ink0 else colors.line, shape)
            .pressable(source, 0.985f, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(spec.icon, null, Modifier.size(16.dp), tint = if (selected) colors.accent else colors.ink2)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(spec.label, color = colors.ink0, fontSize = 13.5.sp)
            if (spec.sub.isNotBlank()) Text(spec.sub, color = colors.ink2, fontSize = 11.sp)
        }
        if (selected) Icon(DaymarkIcons.check, null, Modifier.size(16.dp), tint = colors.ink0)
    }
}

/** 一排可横向滚动的单选胶囊；选中项墨底纸字。 */
@Composable
internal fun ChoiceChips(options: List<Pair<String, String>>, selected: String, onSelect: (String) -> Unit) {
    val colors = LocalDaymark.current
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        options.forEach { (key, label) ->
            val active = key == selected
            val source = remember(key) { MutableInteractionSource() }
            Text(
                label,
                color = if (active) colors.paper1 else colors.ink1,
                fontSize = 12.sp,
                maxLines = 1,
                modifier = Modifier
                    .clip(CircleShape)
                    .background(if (active) colors.ink0 else colors.paper1)
                    .border(1.dp, if (active) Color.Transparent else colors.line, CircleShape)
                    .pressable(source, 0.94f) { if (!active) onSelect(key) }
                    .padding(horizontal = 14.dp, vertical = 8.dp),
            )
        }
    }
}

/** 市场表单的输入框：纸底细框，空时显示 [placeholder]；[error] 时描边换强调色。获得焦点时滚进可见处。 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun MarketField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    singleLine: Boolean = true,
    error: Boolean = false,
) {
    val colors = LocalDaymark.current
    val requester = remember { BringIntoViewRequester() }
    val scope = rememberCoroutineScope()
    val shape = RoundedCornerShape(12.dp)
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = if (singleLine) 44.dp else 96.dp)
            .bringIntoViewRequester(requester)
            .onFocusEvent { if (it.isFocused) scope.launch { revealOnImeBringIntoView(requester) } }
            .background(colors.paper1, shape)
            .border(1.dp, if (error) colors.accent else colors.line, shape)
            .padding(horizontal = 12.dp, vertical = 11.dp),
        textStyle = TextStyle(color = colors.ink0, fontSize = 13.sp, lineHeight = 20.sp),
        singleLine = singleLine,
        cursorBrush = SolidColor(colors.accent),
        decorationBox = { inner ->
            if (value.isEmpty()) Text(placeholder, color = colors.ink3, fontSize = 13.sp)
            inner()
        },
    )
}
