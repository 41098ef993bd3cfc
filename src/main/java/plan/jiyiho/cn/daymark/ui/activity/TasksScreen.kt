/*
 * Renders an activity's task list in either the basic or the advanced mode from one ActivityState
 * snapshot, and never changes that state itself. Every tap leaves through a callback: claims are
 * string ids ("b:" plus key, "a:" plus pf, or an ActivityActionIds constant), while navigation and
 * account binding have their own lambdas. TasksScreen picks the task list and gift for the mode,
 * counts claimed tasks for the summary, and builds each row from TaskRow, TaskTexts and an action
 * widget that depends on the task's state. AdvTaskRow keeps local UI state: the typed account text
 * and a flag that shows GroupNoDialog. The dialog copies the group number to the clipboard and
 * clears its "copied" hint after a delay. Small top-level helpers read and write the MutableState
 * holders shared between these composables.
 */
package plan.jiyiho.cn.daymark.ui.activity

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import plan.jiyiho.cn.daymark.data.account.ActivityState
import plan.jiyiho.cn.daymark.ui.components.BrandMark
import plan.jiyiho.cn.daymark.ui.components.CircleIconButton
import plan.jiyiho.cn.daymark.ui.components.Hairline
import plan.jiyiho.cn.daymark.ui.icons.DaymarkIcons
import plan.jiyiho.cn.daymark.ui.theme.DaymarkFonts
import plan.jiyiho.cn.daymark.ui.theme.LocalDaymark
import plan.jiyiho.cn.daymark.data.account.ActivityBasicTask
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import plan.jiyiho.cn.daymark.data.account.ActivityAdvTask
import plan.jiyiho.cn.daymark.ui.theme.localDaymark
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.delay
import plan.jiyiho.cn.daymark.ui.rememberTick
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.widthIn
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.AnnotatedString
import plan.jiyiho.cn.daymark.ui.components.pressable
import plan.jiyiho.cn.daymark.ui.theme.DaymarkColors
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.graphics.Brush
import plan.jiyiho.cn.daymark.data.account.ActivityGift
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import plan.jiyiho.cn.daymark.ui.pressHaptic
import androidx.compose.ui.draw.alpha

// Beginner task list: header, progress summary, task rows and gift card.
@Composable
fun TasksScreen(
    act: ActivityState?,
    isAdvanced: Boolean,
    embeddedInCompactHome: Boolean,
    onBack: () -> Unit,
    onGoTask: (String) -> Unit,
    onGoAdv: (String) -> Unit,
    onClaim: (String) -> Unit,
    onBind: (String, String) -> Unit,
    onOpenMember: () -> Unit,
) {
    val c = LocalDaymark.current
    val cfg = LocalConfiguration.current
    // Side padding drops on narrow screens: a 320dp-wide screen gets 16dp, and a 360dp or wider
    // one gets 20dp.
    val pad = if (cfg.screenWidthDp < 360) 16.dp else 20.dp

    Column(Modifier.fillMaxSize()) {
        // When embedded in the compact home, the back button, the title and the hairline below
        // them are not drawn, so onBack cannot be triggered from this screen in that mode.
        if (!embeddedInCompactHome) Row(
            Modifier.fillMaxWidth().padding(start = 14.dp, top = 6.dp, end = 20.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CircleIconButton(DaymarkIcons.back, "返回", onBack)
            Spacer(Modifier.width(8.dp))
            Text(
                if (isAdvanced) "新手任务 · 进阶" else "新手任务",
                color = c.ink0, fontSize = 20.sp, fontFamily = DaymarkFonts.display, letterSpacing = 2.sp,
            )
            Spacer(Modifier.weight(1f))
        }
        if (!embeddedInCompactHome) Hairline(Modifier.padding(top = 10.dp))

        val data = act
        // With no activity state, a centered message takes the remaining height, and return@Column
        // leaves the outer Column lambda, so the summary, list and gift card are skipped.
        if (data == null) {
            Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                Text("没读到活动信息", color = c.ink2, fontSize = 12.sp)
            }
            return@Column
        }

        // gift, done and total all come from the same side, chosen by isAdvanced. done counts
        // claimed tasks, not completed ones: 5 basic tasks with 2 claimed and 1 completed but
        // unclaimed show "2 / 5" and a 0.4 bar.
        val gift = if (isAdvanced) data.advGift else data.basicGift
        val done = if (isAdvanced) data.advTasks.count { it.claimed } else data.basicTasks.count { it.claimed }
        val total = if (isAdvanced) data.advTasks.size else data.basicTasks.size
        // This scroll state drives only the lower column, so the summary block above stays fixed
        // while the list scrolls.
        val scroll = rememberScrollState()

        Column(
            Modifier.fillMaxWidth().padding(
                start = pad,
                top = if (embeddedInCompactHome) 16.dp else 10.dp,
                end = pad,
                bottom = 14.dp,
            )
        ) {
            Row(verticalAlignment = Alignment.Bottom) {
                Text("$done", color = c.ink0, fontSize = 24.sp, fontFamily = DaymarkFonts.display, letterSpacing = 1.sp, lineHeight = 26.sp)
                Spacer(Modifier.width(5.dp))
                Text("/ $total 已完成", color = c.ink2, fontSize = 12.sp, modifier = Modifier.padding(bottom = 3.dp))
            }
            Spacer(Modifier.height(11.dp))
            // The total <= 0 guard keeps an empty list from dividing 0 by 0, which would give NaN;
            // it shows an empty bar instead.
            ActivityProgressBar(if (total <= 0) 0f else done.toFloat() / total, Modifier.fillMaxWidth())
            // The accumulated accumMp line appears only in basic mode.
            if (!isAdvanced) Row(Modifier.padding(top = 11.dp), verticalAlignment = Alignment.CenterVertically) {
                BrandMark(13.dp); Spacer(Modifier.width(7.dp))
                Text("已累计", color = c.ink1, fontSize = 12.sp)
                Text(" ${data.accumMp} ", color = c.accent, fontSize = 12.sp, fontFamily = DaymarkFonts.mono, fontWeight = FontWeight.Medium)
                Text("迹点", color = c.ink1, fontSize = 12.sp)
            }
        }

        // weight(1f) gives this column whatever height the header and summary leave. Because
        // padding comes after verticalScroll, the 12dp bottom padding sits inside the scrolled
        // content.
        Column(
            Modifier.fillMaxWidth().weight(1f)
                .verticalScroll(scroll)
                .padding(start = pad, end = pad, bottom = 12.dp),
        ) {
            val sh = RoundedCornerShape(18.dp)
            // Clip, background and border all use the same 18dp shape, so the rows' backgrounds
            // stay inside the rounded outline.
            Column(Modifier.fillMaxWidth().clip(sh).background(c.paper1).border(1.dp, c.line, sh)) {
                if (isAdvanced) {
                    // A hairline goes only between rows (i > 0), never above the first row or
                    // below the last.
                    data.advTasks.forEachIndexed { i, t ->
                        if (i > 0) Hairline(Modifier.padding(horizontal = 14.dp))
                        // Each advanced row gets the group number from data.links.group so it can
                        // show GroupNoDialog itself.
                        AdvTaskRow(t, data.links.group, onGoAdv, onClaim, onBind, onOpenMember)
                    }
                } else {
                    data.basicTasks.forEachIndexed { i, t ->
                        if (i > 0) Hairline(Modifier.padding(horizontal = 14.dp))
                        BasicTaskRow(t, onGoTask, onClaim)
                    }
                }
            }
            // The gift card and ActivityFoot sit inside the scrolled column, after the task card.
            GiftCard(gift, isAdvanced, onClaim, Modifier.padding(top = 12.dp))
            ActivityFoot()
        }
    }
}

// Lays out a basic task's texts, reward chip and its claim, go or done action.
@Composable
private fun BasicTaskRow(
    task: ActivityBasicTask,
    onGo: (String) -> Unit,
    onClaim: (String) -> Unit,
) {
    TaskRow(done = task.claimed) {
        TaskTexts(title = task.name, meta = null, done = task.claimed, modifier = Modifier.weight(1f))
        // The last argument is task.claimed here, while advanced rows pass claimed && expired in
        // the same position.
        RewardChip(RewardSpec("+${task.rewardMp} 迹点", RewardTone.Mp), Modifier, true, task.claimed)
        Spacer(Modifier.width(10.dp))
        // claimed is checked before completed, so a task that is both shows DoneMark. onGo gets
        // the bare key, while the claim id carries the prefix.
        when {
            task.claimed -> DoneMark("已领")
            // Claims of basic tasks are keyed with a "b:" prefix.
            task.completed -> ActionButton("领取", primary = true) { onClaim("b:${task.key}") }
            else -> ActionButton("去完成", primary = false) { onGo(task.key) }
        }
    }
}

// 广告任务行：任务本身、小红书 / 抖音的关注号填写与展示、群号对话框。
@Composable
private fun AdvTaskRow(
    task: ActivityAdvTask,
    groupNo: String,
    onGoAdv: (String) -> Unit,
    onClaim: (String) -> Unit,
    onBind: (String, String) -> Unit,
    onOpenMember: () -> Unit,
) {
    val colors = localDaymark.current
    // This flag is remembered for the row's lifetime and passed down. advTaskRowContent sets it
    // true through GroupAction, and the dialog's dismiss sets it false.
    val groupNoOpen = remember { mutableStateOf(false) }
    // The typed text is keyed on task.pf: if this row is recomposed with a task of a different pf,
    // the input resets to an empty string.
    var accInput by remember(task.pf) { mutableStateOf("") }
    // Only 小红书 and 抖音 tasks carry a 关注 account.
    val hasAcc = task.pf == "xhs" || task.pf == "douyin"

    Column(Modifier.fillMaxWidth()) {
        // 去绑定 (QQ) opens the membership page, where QQ is bound; 去完成 opens the platform link.
        TaskRow(task.claimed) {
            advTaskRowContent(task, onClaim, openQq = onOpenMember, onComplete = onGoAdv, groupNoOpen = groupNoOpen)
        }

        // 小红书 / 抖音：未领取、未验证且还没提交关注号 → 填写条目。
        if (hasAcc && !task.claimed && !task.verified && task.acc.isNullOrBlank()) {
            val platformName = if (task.pf == "xhs") "小红书" else "抖音"
            val canSubmit = accInput.isNotBlank()
            // The button and the IME Done action share this closure, and both send the trimmed
            // text: "  abc " is bound as "abc".
            val submit: () -> Unit = {
                if (canSubmit) onBind(task.pf, accInput.trim())
            }
            Row(
                Modifier.fillMaxWidth().padding(start = 50.dp, end = 14.dp, bottom = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    Modifier.weight(1f).defaultMinSize(minWidth = 1.dp).height(34.dp).clip(RoundedCornerShape(9.dp))
                        .background(colors.paper2)
                        .border(1.dp, colors.line, RoundedCornerShape(9.dp))
                        .padding(horizontal = 10.dp),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    // The hint is drawn underneath the text field in the same Box and shows only
                    // while the input is blank.
                    if (accInput.isBlank()) Text(
                        "填你关注的 $platformName 号",
                        color = colors.ink3,
                        fontSize = 13.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                    BasicTextField(
                        value = accInput,
                        onValueChange = { accInput = it.take(40) },
                        modifier = Modifier.fillMaxWidth(),
                        textStyle = TextStyle(color = colors.ink0, fontSize = 13.sp),
                        singleLine = true,
                        cursorBrush = SolidColor(colors.accent),
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                        keyboardActions = KeyboardActions(onDone = { submit() }),
                    )
                }
                Spacer(Modifier.width(9.dp))
                // The button is always enabled. primary only reflects canSubmit, and a tap with
                // blank input does nothing.
                ActionButton("提交", primary = canSubmit, enabled = true, onClick = submit)
            }
        }

        // 已提交的关注号：领取或验证后图标高亮。
        if (hasAcc && !task.acc.isNullOrBlank()) {
            Row(
                Modifier.fillMaxWidth().padding(start = 50.dp, end = 14.dp, bottom = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    DaymarkIcons.check, null,
                    Modifier.size(13.dp),
                    tint = if (task.verified || task.claimed) colors.accent else colors.ink3,
                )
                Spacer(Modifier.width(6.dp))
                Text(
                    "关注号：${task.acc}",
                    color = colors.ink2,
                    fontSize = 11.5.sp,
                    fontFamily = DaymarkFonts.mono,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    modifier = Modifier.weight(1f, fill = false).defaultMinSize(minWidth = 1.dp),
                )
            }
        }

        // 群号对话框，关闭时收起。
        if (advTaskRowFlag(groupNoOpen)) {
            GroupNoDialog(groupNo, onDismiss = { setAdvTaskRowFlag(groupNoOpen, false) })
        }
    }
}

/**
 * Plain read and write wrappers around MutableState, used by AdvTaskRow and its helpers.
 */
private fun advTaskRowFlag(state: MutableState<Boolean>): Boolean = state.value
private fun setAdvTaskRowFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
/**
 * Reads the account text for advTaskRowSubmit.
 */
private fun advTaskRowQuery(state: MutableState<String>): String = state.value
@Composable
private fun RowScope.advTaskRowContent(
    task: ActivityAdvTask,
    onClaim: (String) -> Unit,
    openQq: () -> Unit,
    onComplete: (String) -> Unit,
    groupNoOpen: MutableState<Boolean>,
) {
    // A blank sub becomes null, so TaskTexts draws only the title line.
    TaskTexts(task.name, task.sub.ifBlank { null }, task.claimed, Modifier.weight(1f))
    // The reward chip is drawn only for a non-blank label. Its last flag is claimed && expired.
    if (task.label.isNotBlank()) RewardChip(RewardSpec(task.label, RewardTone.Vip), Modifier, true, task.claimed && task.expired)
    Spacer(Modifier.width(10.dp))
    // Order matters: the "group" pf always goes to GroupAction first. Other tasks show done if
    // claimed, a claim for "a:" + pf if verified, a disabled waiting button if an account was
    // submitted, and otherwise "去完成". For example, pf "xhs" with acc "abc" and verified false
    // gives the disabled button.
    if (task.pf == "group") {
        GroupAction(task, onClaim, openQq) { setAdvTaskRowFlag(groupNoOpen, true) }
    } else if (task.claimed) {
        DoneMark("已领")
    } else if (task.verified) {
        ActionButton("领取", true) { onClaim("a:${task.pf}") }
    } else if (!task.acc.isNullOrBlank()) {
        ActionButton("待核销", false, enabled = false)
    } else {
        ActionButton("去完成", false) { onComplete(task.pf) }
    }
}

/**
 * Does nothing unless dismissable is true. Otherwise it sends pf with the trimmed text, then
 * empties the input state through assignValue.
 */
private fun advTaskRowSubmit(
    dismissable: Boolean,
    onSubmitAccount: (String, String) -> Unit,
    task: ActivityAdvTask,
    acctInput: MutableState<String>,
) {
    if (!dismissable) return
    onSubmitAccount(task.pf, advTaskRowQuery(acctInput).trim())
    acctInput.assignValue("")
}

/**
 * Action for the "group" task, checked in order. A claimed, expired task shows a muted "已失效". A
 * claimed one shows done. inGroup allows claiming "a:group". An unbound qqBound opens the bind
 * path. Otherwise the button opens the number dialog. Example: claimed false, inGroup false,
 * qqBound true → "去加群".
 */
@Composable
private fun GroupAction(
    task: ActivityAdvTask,
    onClaim: (String) -> Unit,
    openQq: () -> Unit,
    openGroupNo: () -> Unit,
) {
    when {
        task.claimed && task.expired -> DoneMark("已失效", true)
        task.claimed -> DoneMark("已领")
        task.inGroup -> ActionButton("领取", true) { onClaim("a:group") }
        !task.qqBound -> ActionButton("去绑定", false) { openQq() }
        else -> ActionButton("去加群", false, onClick = openGroupNo)
    }
}

@Composable
private fun GroupNoDialog(
    number: String,
    onDismiss: () -> Unit,
) {
    val colors = LocalDaymark.current
    val clipboard = LocalClipboardManager.current
    // This tick is passed down as onTap and runs before each dialog button's own action.
    val tick = rememberTick()
    val closeInteraction = remember { MutableInteractionSource() }
    val primaryInteraction = remember { MutableInteractionSource() }
    val copied = remember { mutableStateOf(false) }
    // Clear the "copied" hint again after a short delay.
    LaunchedEffect(groupNoDialogCopied(copied)) {
        if (groupNoDialogCopied(copied)) {
            delay(1_400)
            setGroupNoDialogCopied(copied, false)
        }
    }
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        groupNoDialogContent(colors, onDismiss, number, closeInteraction, tick, clipboard, copied, primaryInteraction)
    }
}

/**
 * Read and write wrappers for the dialog's copied flag.
 */
private fun groupNoDialogCopied(state: MutableState<Boolean>): Boolean = state.value
private fun setGroupNoDialogCopied(state: MutableState<Boolean>, value: Boolean) { state.value = value }

// Group-number dialog content: a dimmed backdrop, a panel with the group title,
// the number with a copy button, and a close button.
// onTap runs on every button press, before the button's own action.
// usePlatformDefaultWidth = false on the Dialog lets the backdrop Box fill the whole window rather
// than the platform's default dialog width.
@Composable
private fun groupNoDialogContent(
    colors: DaymarkColors,
    onDismiss: () -> Unit,
    no: String,
    closeInteraction: MutableInteractionSource,
    onTap: () -> Unit,
    clipboard: ClipboardManager,
    copied: MutableState<Boolean>,
    copyInteraction: MutableInteractionSource,
) {
        // Tapping anywhere on the 42% scrim dismisses the dialog; the card below swallows its own
        // taps.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(colors.scrim.copy(alpha = 0.42f))
                .pointerInput(Unit) { detectTapGestures(onTap = { onDismiss() }) },
            contentAlignment = Alignment.Center,
        ) {
            // The 32dp padding is applied inside the 330dp cap, so on wide windows the card is 330
            // − 64 = 266dp wide. In a 300dp window it is 236dp.
            Column(
                modifier = Modifier
                    .widthIn(max = 330.dp)
                    .fillMaxWidth()
                    .padding(horizontal = 32.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(colors.paper1)
                    .border(1.dp, colors.lineStrong, RoundedCornerShape(16.dp))
                    .pointerInput(Unit) { detectTapGestures(onTap = {}) } // card taps don't dismiss
                    .padding(22.dp),
            ) {
                Text(
                    "官方群",
                    color = colors.ink0,
                    fontFamily = DaymarkFonts.display,
                    fontSize = 17.sp,
                    letterSpacing = 0.6.sp,
                )
                Spacer(Modifier.height(18.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // weight with fill = false lets a long number ellipsize while the copy button
                    // stays visible.
                    Text(
                        no,
                        color = colors.ink0,
                        fontFamily = DaymarkFonts.mono,
                        fontSize = 19.sp,
                        fontWeight = FontWeight.Medium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier
                            .weight(1f, fill = false)
                            .defaultMinSize(minWidth = 1.dp),
                    )
                    Spacer(Modifier.width(12.dp))
                    // The label switches to "已复制" while the copied flag is true, then back after
                    // the effect clears it.
                    Text(
                        if (groupNoDialogCopied(copied)) "已复制" else "复制",
                        color = colors.accent,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Medium,
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .pressable(copyInteraction, 0.95f) {
                                onTap()
                                clipboard.setText(AnnotatedString(no)) // setText takes AnnotatedString here
                                // Setting the flag to true changes the LaunchedEffect key in
                                // GroupNoDialog, which starts the reset timer.
                                setGroupNoDialogCopied(copied, true)
                            }
                            .border(1.dp, colors.lineStrong, RoundedCornerShape(8.dp))
                            .padding(horizontal = 12.dp, vertical = 7.dp),
                    )
                }
                Spacer(Modifier.height(20.dp))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    Text(
                        "关闭",
                        color = colors.ink1,
                        fontSize = 12.sp,
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .pressable(closeInteraction, 0.95f) {
                                onTap()
                                // Close runs the tick and then dismisses; the clipboard is not
                                // touched.
                                onDismiss()
                            }
                            .padding(horizontal = 14.dp, vertical = 8.dp),
                    )
                }
            }
        }
}

/**
 * Dismisses first, then writes text to the clipboard and sets the given flag to true.
 */
private fun copyGroupNoAndClose(
    text: String,
    clipboardManager: ClipboardManager,
    onDismiss: () -> Unit,
    showCopiedToast: MutableState<Boolean>
) {
    onDismiss()
    clipboardManager.setText(AnnotatedString(text))
    showCopiedToast.value = true
}

// Draws the gift card: its header, progress text and claim state.
@Composable
private fun GiftCard(
    gift: ActivityGift,
    advanced: Boolean,
    onClaim: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The card uses a goldSoft-to-paper1 gradient with a goldLine border.
    val dm = localDaymark.current
    val shape = RoundedCornerShape(18.dp)
    Column(
        modifier =
            modifier
                .fillMaxWidth()
                .clip(shape)
                .background(Brush.linearGradient(listOf(dm.goldSoft, dm.paper1)))
                .border(1.dp, dm.goldLine, shape)
                .padding(horizontal = 16.dp, vertical = 15.dp),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .clip(RoundedCornerShape(11.dp))
                    .background(dm.gold.copy(alpha = 0.16f)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    DaymarkIcons.activity,
                    contentDescription = null,
                    modifier = Modifier.size(17.dp),
                    tint = dm.gold,
                )
            }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f).defaultMinSize(minWidth = 1.dp)) {
                // The title prefix depends on the mode, and gift.label is appended.
                Text(
                    (if (advanced) "进阶集齐 · " else "集齐礼 · ") + gift.label,
                    color = dm.ink0,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    if (advanced) "三项进阶任务领取后可领" else "全部任务领取后可领",
                    modifier = Modifier.padding(top = 3.dp),
                    color = dm.ink2,
                    fontSize = 11.5.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Spacer(Modifier.width(10.dp))
            // 已领显示「已到账」;已集齐亮「领取」→ onClaim;否则显示禁用的「未集齐」按钮
            when {
                // claimed is checked before unlocked, so a gift that is both shows "已到账". The
                // claim id comes from ActivityActionIds and depends on the mode.
                gift.claimed -> DoneMark("已到账", golden = true)
                gift.unlocked -> ActionButton("领取", primary = true) {
                    onClaim(
                        if (advanced) ActivityActionIds.ClaimBonusGift else ActivityActionIds.ClaimDailyGift,
                    )
                }
                else -> ActionButton("未集齐", enabled = false, primary = false)
            }
        }
    }
}

@Composable
private fun TaskRow(
    done: Boolean,
    content: @Composable RowScope.() -> Unit,
) {
    // Each row has at least 56dp of height, starts with the TaskDot and an 11dp gap, and then runs
    // content in RowScope, so callers can use weight.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = 56.dp)
            .padding(start = 14.dp, end = 14.dp, top = 11.dp, bottom = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TaskDot(done = done)
        Spacer(Modifier.width(11.dp))
        content()
    }
}

@Composable
private fun TaskTexts(title: String, meta: String?, done: Boolean, modifier: Modifier = Modifier) {
    val colors = LocalDaymark.current
    // Done tasks draw their texts at 55% alpha. The 1dp minimum width lets a weighted column
    // shrink without being measured away.
    Column(
        modifier = modifier
            .defaultMinSize(minWidth = 1.dp)
            .alpha(if (done) 0.55f else 1f),
    ) {
        Text(
            text = title,
            color = colors.ink0,
            fontSize = 13.5.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        if (meta != null) {
            Text(
                text = meta,
                modifier = Modifier.padding(top = 3.dp),
                color = colors.ink2,
                fontSize = 11.5.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

@Composable
private fun TaskDot(done: Boolean) {
    val colors = LocalDaymark.current
    val icons = DaymarkIcons
    // Check mark when done, clock otherwise.
    Box(Modifier.size(22.dp), contentAlignment = Alignment.Center) {
        Icon(
            imageVector = if (done) icons.check else icons.clock,
            contentDescription = null,
            modifier = Modifier.size(17.dp),
            tint = if (done) colors.accent else colors.ink3,
        )
    }
}

@Composable
private fun ActionButton(
    text: String,
    primary: Boolean,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit = {},
) {
    val c = LocalDaymark.current
    // One interaction source is shared by pressHaptic and pressable, so both see the same presses.
    val src = remember { MutableInteractionSource() }
    val tick = rememberTick()
    pressHaptic(src, enabled)

    val shape = RoundedCornerShape(9.dp)
    // Text and fill go by state: disabled gives ink3 on transparent, primary gives accentInk on
    // accent, and secondary gives ink1 on transparent.
    val textColor = when {
        !enabled -> c.ink3
        primary -> c.accentInk
        else -> c.ink1
    }
    val bg = when {
        !enabled -> Color.Transparent
        primary -> c.accent
        else -> Color.Transparent
    }
    // Filled primary buttons have no outline; all others get a border.
    val border = if (primary && enabled) {
        Modifier
    } else {
        Modifier.border(1.dp, c.lineStrong, shape)
    }

    Box(
        modifier = modifier
            .height(30.dp)
            .defaultMinSize(minWidth = 62.dp)
            .graphicsLayer { alpha = if (enabled) 1f else 0.6f }
            .clip(shape)
            .background(bg)
            .then(border)
            .then(
                if (enabled) {
                    // The tick runs before the caller's onClick on each press.
                    Modifier.pressable(src, 0.95f, onClick = {
                        tick()
                        onClick()
                    })
                } else {
                    Modifier
                }
            )
            .padding(horizontal = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = textColor, fontSize = 12.sp, fontWeight = FontWeight.Medium, maxLines = 1)
    }
}

/**
 * Sets a String state's value; advTaskRowSubmit uses it to clear the input.
 */
private fun MutableState<String>.assignValue(value: String) {
    this.value = value
}

// Check mark with a label; a muted mark is faded, a golden one is tinted gold.
@Composable
private fun DoneMark(label: String, muted: Boolean = false, golden: Boolean = false) {
    val colors = LocalDaymark.current
    // muted takes precedence over golden: muted and golden together give ink3, not gold.
    val tint = if (muted) colors.ink3 else {
        if (golden) {
            colors.gold
        } else colors.ink2
    }
    // The 62dp minimum width matches ActionButton's minimum, and End arrangement keeps the mark
    // flush right in the same slot.
    Row(
        modifier = Modifier
            .defaultMinSize(minWidth = 62.dp)
            .alpha(if (muted) 0.6f else 1f),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            DaymarkIcons.check,
            null,
            Modifier.size(13.dp),
            tint,
        )
        Spacer(Modifier.width(5.dp))
        Text(label, color = tint, fontSize = 11.5.sp, maxLines = 1)
    }
}
