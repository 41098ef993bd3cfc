package plan.jiyiho.cn.daymark.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import java.io.File
import plan.jiyiho.cn.daymark.domain.AccountUser
import plan.jiyiho.cn.daymark.domain.ChatBgKind
import plan.jiyiho.cn.daymark.domain.ChatBgShare
import plan.jiyiho.cn.daymark.domain.ChatThreadPrefs
import plan.jiyiho.cn.daymark.ui.ChatSearchState
import plan.jiyiho.cn.daymark.ui.theme.DaymarkFonts
import plan.jiyiho.cn.daymark.ui.theme.LocalDaymark

/**
 * Each id equals its own index as a string. The chip and swatch rows depend on this to map a chip
 * index straight to a tone.
 */
private val RailPaperTones = listOf("0", "1", "2", "3")

@Composable
fun ChatInfoRail(
    user: AccountUser?,
    prefs: ChatThreadPrefs,
    share: ChatBgShare?,
    shareId: Long?,
    isPinned: Boolean,
    isMuted: Boolean,
    localBgs: List<File>,
    /** In-panel state for the search mode. */
    search: ChatSearchState,
    onClose: () -> Unit,
    onTogglePinned: (Boolean) -> Unit,
    onToggleMuted: (Boolean) -> Unit,
    onToggleImmersive: (Boolean) -> Unit,
    onSearch: (String) -> Unit,
    onClearSearch: () -> Unit,
    onPickResult: (Long) -> Unit,
    onSetBg: (ChatBgKind, String?) -> Unit,
    onClearChat: () -> Unit,
    onShareBg: (done: (String?) -> Unit) -> Unit,
    onCancelShare: (id: Long, done: (String?) -> Unit) -> Unit,
    onApplyLocalBg: (File, done: (String?) -> Unit) -> Unit,
    onSay: (String) -> Unit,
    onOpenDetail: () -> Unit,
    /** 通报本次会话. */
    onReport: () -> Unit,
    /** 屏蔽对方. */
    onBlock: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val d = LocalDaymark.current
    // Search and background are views of this panel, entered in place.
    var mode by remember { mutableStateOf(RailMode.INFO) }
    // The delete affordance lives at the bottom; a tap opens the confirm dialog.
    var confirmClear by remember { mutableStateOf(false) }
    // Back in a sub-mode returns to the info view instead of closing the rail. It is disabled in
    // INFO, so back then falls through to whatever handles it outside.
    BackHandler(enabled = mode != RailMode.INFO) { mode = RailMode.INFO }
    // Leaving the rail drops any pending search.
    DisposableEffect(Unit) {
        // The effect is keyed on Unit, so this runs only when the rail leaves composition, not on
        // mode changes. Going from search back to info keeps the query and its results.
        onDispose { onClearSearch() }
    }
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(start = 18.dp, top = 8.dp, end = 18.dp, bottom = 20.dp),
    ) {
        // Header row: mode title (back arrow in the sub‑modes) + close.
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The back arrow appears only in the sub-modes. Info has nowhere further back to go
            // inside the rail.
            if (mode != RailMode.INFO) {
                RailBackButton(onClick = { mode = RailMode.INFO })
                Spacer(Modifier.width(6.dp))
            }
            // The title reads mode directly and sits outside the animation, so it switches at once
            // while the body is still animating.
            Text(
                when (mode) {
                    RailMode.INFO -> "会话信息"
                    RailMode.SEARCH -> "查找聊天记录"
                    RailMode.BACKGROUND -> "聊天背景"
                },
                color = d.ink0,
                fontFamily = DaymarkFonts.display,
                fontSize = 15.sp,
                letterSpacing = 1.2.sp,
            )
            Spacer(Modifier.weight(1f))
            RailCloseButton(onClick = onClose)
        }

        // Vertical slide + fade between the three views.
        val slideDistance = with(LocalDensity.current) {
            12.dp.roundToPx()
        }
        // The content lambda must read target, not mode. Otherwise the outgoing view would
        // re-render as the new mode while it fades out.
        AnimatedContent(
            targetState = mode,
            transitionSpec = {
                (
                    slideInVertically(tween(210)) { slideDistance } +
                        fadeIn(tween(210))
                ).togetherWith(
                    slideOutVertically(tween(150)) { -slideDistance / 2 } +
                        fadeOut(tween(120))
                )
            },
            label = "railMode",
        ) { target ->
        when (target) {
            RailMode.SEARCH -> {
                // 搜索输入给足分量：组件高 48、placeholder 与内容同 13sp.
                DayInput(
                    value = search.query,
                    onValueChange = onSearch,
                    placeholder = "搜索消息…",
                    singleLine = true,
                    trailing = {
                        if (search.query.isNotEmpty()) {
                            // Shown only while there is text to clear. It calls the same clear
                            // callback used when the rail is disposed.
                            RailCircleButton(
                                onClick = onClearSearch,
                                modifier = Modifier.size(22.dp),
                            ) {
                                Icon(Daymark.Close, "清空", Modifier.size(12.dp), tint = d.ink1)
                            }
                        }
                    },
                    textSize = 13.sp,
                    contentPadding = PaddingValues(horizontal = 14.dp),
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp)
                        .padding(top = 14.dp),
                )
                // Results update as you type; tapping a result jumps to it
                // in the thread.
                if (search.query.isNotEmpty()) {
                    // The count and result list appear only for a non-empty query. An empty query
                    // shows just the input.
                    Text(
                        "${search.results.size} 条结果",
                        color = d.ink2,
                        fontSize = 11.sp,
                        modifier = Modifier.padding(top = 10.dp, bottom = 4.dp),
                    )
                    if (search.results.isEmpty()) {
                        // No results: an empty space with a line of centered
                        // secondary text.
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .height(120.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                "没有找到相关消息",
                                color = d.ink2,
                                fontSize = 12.sp,
                                lineHeight = 1.4.em,
                            )
                        }
                    } else {
                        // The divider goes between rows only, never above the first one.
                        search.results.forEachIndexed { i, m ->
                            if (i != 0) HorizontalRule(c = d.rule0)
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable { onPickResult(m.id) }
                                    .padding(vertical = 8.dp),
                            ) {
                                // A fixed 40dp time column keeps every message body starting at
                                // the same x.
                                Text(
                                    syncTime(m.time),
                                    color = d.ink3,
                                    fontSize = 10.5.sp,
                                    modifier = Modifier.width(40.dp),
                                )
                                Text(
                                    m.body,
                                    color = d.ink1,
                                    fontSize = 12.sp,
                                    style = LocalTextStyle.current.copy(
                                        lineBreak = LineBreak.Paragraph,
                                    ),
                                )
                            }
                        }
                    }
                }
            }

            RailMode.BACKGROUND -> {
                // This may be null. The tone rows below then fall back to tone "1".
                val bg = prefs.chatBackground
                Text(
                    "仅影响您自己的阅读视图。",
                    color = d.ink2,
                    style = DaymarkFonts.editorial(12.sp),
                    modifier = Modifier.padding(top = 14.dp),
                )
                // 本地跟随系统深色模式（默认）/ 浅色锁定 / 深色锁定.
                SectionEyebrow("外观", top = 14.dp, bottom = 8.dp)
                // themeMode 0, 1 and 2 map to follow system, light and dark. Any other value
                // leaves every chip off. The tapped index is sent as a string under THEME, for
                // example tapping 深色 sends "2".
                SegChips(
                    labels = listOf("跟随系统", "浅色", "深色"),
                    on = listOf(
                        prefs.themeMode == 0,
                        prefs.themeMode == 1,
                        prefs.themeMode == 2,
                    ),
                    onToggle = { i -> onSetBg(ChatBgKind.THEME, i.toString()) },
                )
                SectionEyebrow("纸色（对话页底色）", top = 14.dp, bottom = 8.dp)
                SegChips(
                    labels = listOf("0", "1", "2", "3"),
                    on = RailPaperTones.mapIndexed { i, _ -> (bg?.filter() ?: "1") == i.toString() },
                    onToggle = { i -> onSetBg(ChatBgKind.FILTER, RailPaperTones[i]) },
                )
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    for (tone in RailPaperTones) Box(
                        Modifier
                            .weight(1f)
                            .height(36.dp)
                            .background(when (tone) {
                                "0" -> d.paper0
                                "1" -> d.paper1
                                "2" -> d.paper2
                                else -> d.paper3
                            }),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Uses the same "1" default as the chips, so the swatch marked "●" always
                        // agrees with the lit chip.
                        Text(
                            if ((bg?.filter() ?: "1") == tone) "●" else tone,
                            color = d.ink1,
                            style = MonoFont(11.sp),
                        )
                    }
                }
                BackgroundShareBlock(icp = false, share = share, shareId = shareId, onShareBg = onShareBg, onCancelShare = onCancelShare, onApplyLocalBg = onApplyLocalBg, localBgs = localBgs, onSetBg = onSetBg)
            }

            RailMode.INFO -> {
                Row(modifier = Modifier.fillMaxWidth().padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                    // With a null user, the tile gets an empty name and the handle line shows a
                    // bare "@".
                    InitialsTile(displayName = user?.displayName.orEmpty(), size = 46.dp)
                    Column(Modifier.padding(start = 10.dp)) {
                        Text(user?.displayName.orEmpty(), color = d.ink0, fontSize = 13.sp)
                        Text("@${user?.username.orEmpty()}", color = d.ink2, style = MonoFont(10.sp, color = d.ink2))
                    }
                }
                Text("这就是你的全部日程。", color = d.ink2, style = DaymarkFonts.editorial(11.5.sp), modifier = Modifier.padding(top = 6.dp))

                SectionEyebrow("管理", top = 18.dp, bottom = 6.dp)
                DayToggleRow("置顶会话", isPinned, { toggleValue -> onTogglePinned(toggleValue) }, modifier = Modifier.padding(bottom = 6.dp))
                DayToggleRow("开启免打扰", isMuted, { toggleValue -> onToggleMuted(toggleValue) }, modifier = Modifier.padding(bottom = 6.dp))
                Text("静音后来消息不响铃、列表显示角标。", color = d.ink3, fontSize = 10.sp, modifier = Modifier.padding(top = 7.dp))

                SectionEyebrow("沉浸模式", top = 18.dp, bottom = 6.dp)
                DayToggleRow("隐藏头像和会话气泡", prefs.immersive, onToggleImmersive, modifier = Modifier.padding(bottom = 6.dp))
                Text("芯片改以小点表示，点按再显。", color = d.ink3, fontSize = 10.sp, modifier = Modifier.padding(top = 7.dp))

                // Navigation rows.
                Surface(modifier = Modifier.fillMaxWidth().padding(top = 18.dp), color = d.paper0, shape = RoundedCornerShape(DaymarkRadius.md), border = BorderStroke(0.5.dp, d.hair0)) {
                    Column {
                        RailEntryRow("查找聊天记录") { mode = RailMode.SEARCH }
                        HorizontalRule(c = d.rule0)
                        RailEntryRow("聊天背景") { mode = RailMode.BACKGROUND }
                        HorizontalRule(c = d.rule0)
                        RailEntryRow("查看用户详情", onClick = onOpenDetail)
                    }
                }
                Surface(modifier = Modifier.fillMaxWidth().padding(top = 6.dp), color = d.paper0, shape = RoundedCornerShape(DaymarkRadius.md), border = BorderStroke(0.5.dp, d.hair0)) {
                    Column {
                        RailEntryRow("通报本次会话", onClick = onReport)
                        HorizontalRule(c = d.rule0)
                        RailEntryRow("屏蔽对方", onClick = onBlock)
                    }
                }
            }
        }
        // 清空聊天记录 sits at the bottom: small mono‑size secondary text,
        // no leading icon, neutral color; hairline above. Present in the
        // info and background modes.
        if (target != RailMode.SEARCH) {
            Column(Modifier.padding(top = 18.dp)) {
                HorizontalRule(c = d.rule0)
                Box(
                    modifier = Modifier
                        .padding(top = 9.dp)
                        .clip(RoundedCornerShape(DaymarkRadius.sm))
                        .clickable { confirmClear = true }
                        .padding(horizontal = 6.dp, vertical = 4.dp)
                        .testTag("clearChat"),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("清空聊天记录", color = d.ink1, style = MonoFont(10.sp, color = d.ink1))
                }
            }
        }
        }
    }

    // Confirm dialog for 清空聊天记录, centered: heading + description +
    // 取消 / 清空.
    AnimatedVisibility(
        confirmClear,
        enter = fadeIn(tween(140)),
        exit = fadeOut(tween(120)),
    ) {
        // This handler is composed after the mode handler, so while the dialog shows, back closes
        // the dialog first and leaves the mode unchanged.
        BackHandler { confirmClear = false }
        val dans = LocalDaymark.current
        Box(
            Modifier
                .fillMaxSize()
                .testTag("clearChatScrim"),
        ) {
            // Tapping the scrim dismisses the dialog without a ripple. The scrim also covers the
            // rail, so those taps never reach the rows beneath.
            Box(
                Modifier
                    .fillMaxSize()
                    .background(dans.gap)
                    .clickable(
                        interactionSource = androidx.compose.foundation.interaction
                            .MutableInteractionSource(),
                        indication = null,
                        onClick = { confirmClear = false },
                    ),
            )
            // Drawn after the scrim, so it sits above it. The Surface takes taps inside the
            // dialog, so they do not fall through to the dismiss handler.
            Surface(
                modifier = Modifier
                    .align(Alignment.Center)
                    .padding(horizontal = 18.dp, vertical = 20.dp)
                    .widthIn(max = 430.dp)
                    .fillMaxWidth()
                    .shadow(DaymarkElevation.md, RoundedCornerShape(8.dp))
                    .testTag("clearChatDialog"),
                color = dans.paper1,
                shape = RoundedCornerShape(8.dp),
                border = BorderStroke(0.5.dp, dans.hair0),
            ) {
                Column(Modifier.padding(22.dp)) {
                    Text(
                        "清空聊天记录？",
                        color = dans.ink0,
                        fontFamily = DaymarkFonts.display,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Text(
                        "清除后聊天记录不可恢复。",
                        color = dans.ink1,
                        fontSize = 12.sp,
                        lineHeight = 1.55.em,
                        modifier = Modifier.padding(top = 10.dp),
                    )
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 16.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                    ) {
                        DayButton(
                            size = ButtonSize.SMALL,
                            modifier = Modifier.weight(1f),
                            onClick = { confirmClear = false },
                        ) { Text("取消") }
                        Spacer(Modifier.width(10.dp))
                        DayButton(
                            variant = ButtonVariant.DANGER,
                            size = ButtonSize.SMALL,
                            modifier = Modifier
                                .weight(1f)
                                .testTag("confirmClear"),
                            onClick = {
                                confirmClear = false
                                onClearChat()
                            },
                        ) { Text("清空") }
                    }
                }
            }
        }
    }
}
