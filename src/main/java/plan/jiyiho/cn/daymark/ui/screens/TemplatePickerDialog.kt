/*
 * Shows a full-screen template chooser with an official tab, which previews the chosen template
 * live against the caller's event, and a market tab backed by a TemplateMarketStore.
 * TemplatePickerDialog owns the shared state (active tab, previewed id, open market detail id) and
 * hands slices of it to OfficialPickerBody and TemplateMarketTabBody, whose taps write back into
 * that state. Applying from the official tab sends the previewed Template to onApply. Trying a
 * market template instead converts it with TemplateCatalog.fromServer, passes it to
 * onMarketTemplate and then onApply; both paths finish with onDismiss. The market store is created
 * once per dialog and disposed when the dialog leaves composition.
 */
package plan.jiyiho.cn.daymark.ui.screens

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import plan.jiyiho.cn.daymark.data.TemplateCatalog
import plan.jiyiho.cn.daymark.domain.DaymarkEvent
import plan.jiyiho.cn.daymark.domain.MarketTemplate
import plan.jiyiho.cn.daymark.domain.Template
import plan.jiyiho.cn.daymark.domain.TemplateTabs
import plan.jiyiho.cn.daymark.domain.Timing
import plan.jiyiho.cn.daymark.domain.TimingCalculator
import plan.jiyiho.cn.daymark.ui.components.CircleIconButton
import plan.jiyiho.cn.daymark.ui.components.Eyebrow
import plan.jiyiho.cn.daymark.ui.components.InkButton
import plan.jiyiho.cn.daymark.ui.components.Segmented
import plan.jiyiho.cn.daymark.ui.components.TemplateBody
import plan.jiyiho.cn.daymark.ui.components.TemplateBrowseBlock
import plan.jiyiho.cn.daymark.ui.components.TemplateTone
import plan.jiyiho.cn.daymark.ui.components.templateTone
import plan.jiyiho.cn.daymark.ui.icons.DaymarkIcons
import plan.jiyiho.cn.daymark.ui.market.TemplateDetailScreen
import plan.jiyiho.cn.daymark.ui.market.TemplateMarketTabBody
import plan.jiyiho.cn.daymark.ui.market.TemplateMarketStore
import plan.jiyiho.cn.daymark.ui.theme.DaymarkFonts
import plan.jiyiho.cn.daymark.ui.theme.easeOut
import plan.jiyiho.cn.daymark.ui.theme.LocalDaymark

/**
 * “选择模板”整页覆盖层（暖纸底）。
 * 顶部 官方/模板市场 分组。
 *  · 官方：实时预览 + 模板浏览，底部「使用这套」；
 *  · 模板市场：复用 TemplateMarketTabBody；点市场模板打开全屏详情（TemplateDetailScreen），
 *    作者主页/登录/会员相关操作改为 Toast 提示。
 * onApply：回传选中的模板，之后调用 onDismiss。
 */
@Composable
fun TemplatePickerDialog(
    templates: List<Template>,
    selectedId: String,
    baseEvent: DaymarkEvent,
    now: Long,
    onApply: (Template?) -> Unit,
    onMarketTemplate: (Template) -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = LocalDaymark.current
    val context = LocalContext.current
    // 默认落哪个分组：id 以 S 开头 → 模板市场，否则官方
    var tab by remember { mutableStateOf(if (selectedId.startsWith("S")) "market" else "official") }
    // 官方分组内当前预览的模板 id
    var previewId by remember { mutableStateOf(selectedId) }
    // 当前打开详情的市场模板 id
    var openTemplateId by remember { mutableStateOf<Long?>(null) }

    // Falls back to the first template when previewId matches nothing, for example when selectedId
    // is "S12" and the list holds only official templates: the tab starts on market while the
    // official preview shows templates[0].
    val preview = templates.firstOrNull { it.id == previewId } ?: templates.firstOrNull()
    // With an empty template list there is nothing to preview, so the picker dismisses itself once
    // (from an effect, not during composition) and draws nothing; the early return also skips
    // every remember below.
    if (preview == null) { LaunchedEffect(Unit) { onDismiss() }; return }
    val tone = templateTone(preview, colors)
    // Keyed on baseEvent and preview.id, so picking another template builds a new copy. Only
    // templateId and templateConfig are overridden, which renders the caller's event as if it
    // already used the previewed template while baseEvent stays untouched.
    val previewEvent = remember(baseEvent, preview.id) { baseEvent.copy(templateId = preview.id, templateConfig = preview.toConfig()) }
    // Recomputed only when the preview event or now changes; now comes from the caller, so the
    // preview's countdown advances only when the caller passes a newer value.
    val previewTiming = remember(previewEvent, now) { TimingCalculator.of(previewEvent, now) }

    // 模板市场的数据 store
    val store = remember { TemplateMarketStore(context) }
    // Subscribes to the store's state flow, so market results recompose the market tab as they
    // arrive.
    val marketState by store.state.collectAsState()
    // The Unit key makes this run once. The store is remembered without keys, so the same instance
    // is disposed exactly once, when the dialog leaves composition.
    DisposableEffect(Unit) { onDispose { store.dispose() } }
    // 切到非官方分组时打开对应的市场分组
    LaunchedEffect(tab) { if (tab != "official") store.open(tab) }

    // 每分组独立滚动
    val officialScroll = rememberScrollState()
    // Both scroll states are hoisted above AnimatedContent, so each tab keeps its position even
    // though its body leaves composition while the other tab is shown.
    val marketScroll = rememberScrollState()

    // Back first closes an open market detail and dismisses the dialog only when no detail is
    // open.
    BackHandler {
        if (openTemplateId != null) openTemplateId = null else onDismiss()
    }

    // 整页覆盖层（暖纸底）
    Box(Modifier.fillMaxSize().background(colors.paper0).navigationBarsPadding()) {
        // The tab content takes the weighted remainder below the top bar and tabs. The detail
        // overlay is declared after this Column in the same Box, so it draws on top of it.
        Column(Modifier.fillMaxSize()) {
            // —— 顶栏：返回 + 标题 ——
            Row(
                Modifier.fillMaxWidth().padding(start = 20.dp, top = 6.dp, end = 20.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                CircleIconButton(DaymarkIcons.back, "返回", onDismiss)
                Spacer(Modifier.width(12.dp))
                Eyebrow("选择模板")
            }
            // —— 顶部 官方 / 模板市场 分组 ——
            Segmented(
                listOf("official" to TemplateTabs.label("official"), "market" to TemplateTabs.label("market")),
                tab,
                { tab = it },
                Modifier.fillMaxWidth().padding(start = 20.dp, top = 10.dp, end = 20.dp),
            )

            // —— 分组内容（纵向滑入 + 淡入切换）——
            Box(Modifier.weight(1f).fillMaxWidth()) {
                // Converts 12dp to pixels for the current density. At density 2.0, rise is 24px:
                // new content slides up from 24px below, and old content moves up by 12px as it
                // leaves.
                val rise = with(LocalDensity.current) { 12.dp.roundToPx() }
                // Enter runs 210ms, while the exit fade takes only 120ms, so the outgoing tab is
                // gone before the incoming one settles. The content lambda branches on t, not tab,
                // so the outgoing copy keeps drawing its own tab during the transition.
                AnimatedContent(
                    targetState = tab,
                    transitionSpec = {
                        (slideInVertically(tween(210)) { rise } + fadeIn(tween(210))) togetherWith
                            (slideOutVertically(tween(150)) { -rise / 2 } + fadeOut(tween(120)))
                    },
                    label = "pickerTab",
                ) { t ->
                    if (t == "official") {
                        // 官方：实时预览 + 模板浏览 + 「使用这套」
                        OfficialPickerBody(
                            templates,
                            preview,
                            previewEvent,
                            previewTiming,
                            tone,
                            { previewId = it },
                            officialScroll,
                            { onApply(preview); onDismiss() },
                        )
                    } else {
                        // 模板市场：复用 TemplateMarketTabBody
                        TemplateMarketTabBody(
                            store,
                            marketState,
                            marketScroll,
                            { openTemplateId = it },
                            {},
                            {},
                            {},
                            Modifier.fillMaxSize(),
                            false,
                        )
                    }
                }
            }
        }

        // —— 全屏媒体详情覆盖层（点模板市场预览）：复用 TemplateDetailScreen ——
        // 模板过渡：保留最后一次有效 id 渲染，退出时继续显示→淡出。
        var shownTemplateId by remember { mutableStateOf(openTemplateId) }
        // Assigned during composition so the detail keeps its last non-null id; once openTemplateId
        // goes back to null, the exit fade still has a screen to draw instead of going blank at
        // once.
        if (openTemplateId != null) shownTemplateId = openTemplateId
        // Visibility follows openTemplateId, but the content reads shownTemplateId, which still
        // holds the last id while the fade-out runs.
        AnimatedVisibility(
            visible = openTemplateId != null,
            enter = fadeIn(tween(160, easing = easeOut)),
            exit = fadeOut(tween(140)),
        ) {
            // shownTemplateId starts as null and never goes back to null after the first open, so
            // this only skips rendering before any market template has been tapped.
            shownTemplateId?.let { templateId ->
                Box(Modifier.fillMaxSize().background(colors.paper0)) {
                    // onBack only clears openTemplateId, which starts the fade-out above. The
                    // author, login and pricing callbacks only show toasts and leave the detail
                    // open.
                    TemplateDetailScreen(
                        templateId = templateId,
                        onBack = { openTemplateId = null },
                        onAuthorClick = { Toast.makeText(context, "作者主页请在「模板」页查看", Toast.LENGTH_SHORT).show() },
                        onTry = { market: MarketTemplate ->
                            // 市场模板转成本地模板后记下并回传
                            onApply(TemplateCatalog.fromServer(market).also(onMarketTemplate))
                            onDismiss()
                        },
                        onLogin = { Toast.makeText(context, "登录后就能获取这套模板", Toast.LENGTH_SHORT).show() },
                        onOpenPricing = { Toast.makeText(context, "开通会员后就能获取这套模板", Toast.LENGTH_SHORT).show() },
                    )
                }
            }
        }
    }
}

/**
 * Holds no state of its own: the caller supplies the preview, the selection callback, the scroll
 * state and onUse. It stacks a fixed preview card, a browse grid that takes the leftover height,
 * and a full-width button at the bottom.
 */
@Composable
private fun OfficialPickerBody(
    templates: List<Template>,
    preview: Template,
    previewEvent: DaymarkEvent,
    previewTiming: Timing,
    tone: TemplateTone,
    onSelectTemplate: (String) -> Unit,
    browseScrollState: ScrollState,
    onUse: () -> Unit,
) {
    Column(Modifier.fillMaxSize()) {
        // The preview card is capped at 190dp high. The clip comes before the background so the
        // fill gets the rounded corners, the border uses the same 20dp shape, and the final 16dp
        // padding insets the content inside the border.
        Box(
            Modifier.fillMaxWidth().padding(start = 20.dp, top = 12.dp, end = 20.dp, bottom = 2.dp)
                .heightIn(max = 190.dp)
                .clip(RoundedCornerShape(20.dp)).background(tone.background)
                .border(1.dp, tone.line, RoundedCornerShape(20.dp))
                .padding(16.dp),
        ) {
            // The font is looked up from preview.font, so the card shows the template's typeface
            // along with its tone and config.
            TemplateBody(
                event = previewEvent,
                timing = previewTiming,
                tone = tone,
                fontFamily = DaymarkFonts.of(preview.font),
                showDate = true,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        // selectedId is preview.id rather than the raw previewId, so the highlighted cell matches
        // the fallback template when previewId found no match. The weight keeps the grid between
        // the card and the button, so the button stays on screen.
        TemplateBrowseBlock(
            templates = templates,
            selectedId = preview.id,
            onSelect = onSelectTemplate,
            modifier = Modifier.weight(1f).fillMaxWidth(),
            gridState = browseScrollState,
            chipPaddingStart = PaddingValues(start = 20.dp, top = 10.dp, end = 20.dp, bottom = 14.dp),
            gridPadding = PaddingValues(start = 20.dp, end = 20.dp, bottom = 16.dp),
        )
        Box(Modifier.fillMaxWidth().padding(start = 20.dp, end = 20.dp, bottom = 14.dp)) {
            // onUse comes from the caller, which applies the preview captured at its last
            // composition and then dismisses.
            InkButton("使用这套", onUse, Modifier.fillMaxWidth(), height = 46.dp)
        }
    }
}
