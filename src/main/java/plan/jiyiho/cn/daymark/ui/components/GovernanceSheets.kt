/*
 * Builds the bottom sheets for reporting and blocking, plus a strip shown for an author who is
 * already blocked. `contentCanReport` and `contentCanBlock` give the flags the caller passes into
 * `ContentActionSheet`, whose rows hand control back through callbacks; the caller then opens
 * `ReportSheet` or `BlockConfirmSheet`. Each sheet draws a fading scrim and a sliding panel as two
 * sibling `AnimatedVisibility` blocks driven by the same `visible` flag. Each panel keeps its drag
 * offset in a remembered `sheetY` that is reset on every open. The sheets never change `visible`
 * themselves; closing always goes through `onDismiss`.
 */
package plan.jiyiho.cn.daymark.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import plan.jiyiho.cn.daymark.domain.AccountUser
import plan.jiyiho.cn.daymark.domain.ReportReason
import plan.jiyiho.cn.daymark.ui.dragDownToDismiss
import plan.jiyiho.cn.daymark.ui.rememberSoftTick
import plan.jiyiho.cn.daymark.ui.icons.DaymarkIcons
import plan.jiyiho.cn.daymark.ui.theme.DaymarkFonts
import plan.jiyiho.cn.daymark.ui.theme.LocalDaymark

// ============================================================================
// 举报 / 拉黑相关的底部面板：ContentActionSheet、ReportSheet、BlockConfirmSheet，
// 以及已拉黑提示条 BlockedStrip。网络请求与提示由上层处理。
// ============================================================================

/// 当前用户能不能举报该作者（不能举报自己）
fun contentCanReport(me: AccountUser?, author: AccountUser?): Boolean {
    // A missing viewer or author means no report entry. Otherwise authors are compared by `id`
    // alone, so a viewer with id 7 looking at their own post (author id 7) gets false.
    me ?: return false
    author ?: return false
    return author.id != me.id
}

/// 当前用户能不能拉黑该作者（不能拉黑自己）
fun contentCanBlock(me: AccountUser?, author: AccountUser?): Boolean {
    // Checks run in order: a missing user, then `official`, then self. So an official account is
    // never blockable, even by itself, before the id comparison is reached.
    me ?: return false
    author ?: return false
    if (author.official) return false         // 官方号不可拉黑
    return author.id != me.id
}

/// 内容操作面板：举报、拉黑、取消拉黑、长按删除，底部为取消按钮。
/// 每个操作都会先关闭面板再回调。
@Composable
fun ContentActionSheet(
    visible: Boolean,
    canReport: Boolean,
    /** 当前内容已被举报 —— 文字"已举报"并置灰 */
    reported: Boolean,
    canBlock: Boolean,
    /** 当前作者已被拉黑 —— 显示"取消拉黑" */
    myBlocked: Boolean,
    blockLabel: String,
    canDelete: Boolean = false,
    title: String? = null,
    subtitle: String? = null,
    reportLabel: String = "举报",
    onReport: () -> Unit,
    onBlock: () -> Unit,
    onUnblock: () -> Unit,
    onDelete: () -> Unit = {},
    onDismiss: () -> Unit,
) {
    // `dm` supplies the theme colours used by every part of the sheet.
    val dm = LocalDaymark.current
    // Holds the sheet's downward drag offset in pixels. Both drag handlers below write to it, and
    // `graphicsLayer` reads it to move the panel.
    val sheetY = remember { mutableFloatStateOf(0f) }
    // Runs only when `visible` changes and resets only on opening. This way a sheet closed by
    // dragging, with `sheetY` still 80dp or more down, reopens flush with the bottom instead of
    // shifted.
    LaunchedEffect(visible) { if (visible) sheetY.floatValue = 0f }

    // 遮罩：淡入淡出，点击关闭
    AnimatedVisibility(
        visible = visible,
        enter = fadeIn(animationSpec = tween(160)),
        exit = fadeOut(animationSpec = tween(140)),
    ) {
        // Full-screen tap target behind the panel. Tapping anywhere outside the panel calls
        // `onDismiss`; this sheet has no submitting state to block that.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(dm.scrim.copy(alpha = 0.32f))
                .pressable(remember { MutableInteractionSource() }) { onDismiss() },
        )
    }
    // 面板：自底部滑入
    AnimatedVisibility(
        visible = visible,
        enter = slideInVertically(initialOffsetY = { it }) + fadeIn(tween(140)),
        exit = slideOutVertically(targetOffsetY = { it }) + fadeOut(tween(160)),
    ) {
        // Aligns the panel to the bottom of the screen. The slide offsets of `{ it }` move it by
        // its own full height, so it enters from just below the screen edge.
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
            // Modifier order matters here: the drag handler reads the gesture, `graphicsLayer`
            // shifts drawing only (no relayout while dragging), the top-rounded clip and border
            // share one shape, and `navigationBarsPadding` comes before the content padding so the
            // 22dp bottom gap sits above the system bar.
            Column(
                modifier = Modifier
                    .dragDownToDismiss(sheetY, commitDistance = 80.dp, onDismiss = onDismiss)
                    .graphicsLayer { translationY = sheetY.floatValue }
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(topStart = 26.dp, topEnd = 26.dp))
                    .background(dm.paper0)
                    .border(1.dp, dm.line, RoundedCornerShape(topStart = 26.dp, topEnd = 26.dp))
                    .navigationBarsPadding()
                    .padding(start = 20.dp, top = 10.dp, end = 20.dp, bottom = 22.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // The grab area gets its own drag handler writing to the same `sheetY`, so drags
                // here and drags on the panel move one shared offset.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .dragDownToDismiss(sheetY, commitDistance = 80.dp, onDismiss = onDismiss),
                ) {
                    // Emits both the handle bar and a 16dp spacer into this column.
                    SheetGrab()
                }
                // The title and subtitle rows are skipped when null, not shown blank, so an empty
                // string still takes up a line.
                if (title != null) {
                    Text(
                        text = title,
                        modifier = Modifier.padding(bottom = 2.dp),
                        color = dm.ink0,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Medium,
                    )
                }
                if (subtitle != null) {
                    Text(
                        text = subtitle,
                        modifier = Modifier.padding(bottom = 8.dp),
                        color = dm.ink2,
                        fontSize = 12.sp,
                        lineHeight = 18.sp,
                    )
                }
                // After a report, the row stays visible but switches to the fixed "已举报" text and
                // becomes disabled, so the same content can't be reported twice from here.
                if (canReport) {
                    SheetRow(
                        icon = DaymarkIcons.flag,
                        label = if (reported) "已举报" else reportLabel,
                        enabled = !reported,
                        onClick = { onDismiss(); onReport() },
                    )
                }
                // The block and unblock rows exclude each other through `myBlocked`. Unblock
                // appears whenever `myBlocked` is true, even when `canBlock` is false, so an
                // already-blocked official author can still be unblocked.
                if (canBlock && !myBlocked) {
                    SheetRow(
                        icon = DaymarkIcons.block,
                        label = blockLabel,
                        onClick = { onDismiss(); onBlock() },
                    )
                }
                // Like the report and block rows, this closes the sheet before running the action.
                // That is the opposite order to the delete handler below.
                if (myBlocked) {
                    SheetRow(
                        icon = DaymarkIcons.block,
                        label = "取消拉黑",
                        onClick = { onDismiss(); onUnblock() },
                    )
                }
                // Only shown when the caller opts in; `canDelete` defaults to false.
                if (canDelete) {
                    // onDelete runs first, as onDismiss clears the post it deletes. The label
                    // states the hold time, so it must change with HoldToDelete's duration.
                    HoldToDelete("长按 0.8 秒删除", modifier = Modifier.padding(top = 4.dp)) {
                        onDelete()
                        onDismiss()
                    }
                }
                // Keeps the cancel button 8dp below the last action row, whichever rows are
                // present.
                Spacer(Modifier.height(8.dp))
                // A second way to close, besides tapping the scrim or dragging down.
                GhostButton("取消", onDismiss, Modifier.fillMaxWidth())
            }
        }
    }
}

/// 举报面板：选择理由 + 可选补充说明（上限 200 字）+ 提交。
/// `onSubmit` 的第三个参数用于回告结果：null 表示成功，面板显示"已收到"，
/// 900 ms 后清空表单；非 null 时在输入框下方显示错误信息。
@Composable
fun ReportSheet(
    visible: Boolean,
    title: String,
    submitting: Boolean,
    onDismiss: () -> Unit,
    onSubmit: (reasonKey: String, detail: String, completion: (errorMessage: String?) -> Unit) -> Unit,
) {
    // All form state below is remembered outside the `AnimatedVisibility` blocks. Closing the
    // sheet without a successful submit therefore keeps the chosen reason and text for the next
    // opening.
    val dm = LocalDaymark.current
    // No reason is chosen at first, and the submit button stays disabled until one is.
    var selected by remember { mutableStateOf<ReportReason?>(null) }
    var detail by remember { mutableStateOf("") }
    // Cleared only by picking a reason or by a successful submit. Closing and reopening leaves an
    // earlier error on screen.
    var errMessage by remember { mutableStateOf<String?>(null) }
    // Set only from the success path of the completion callback. While true, the submit button is
    // swapped for the confirmation box and the text field is locked.
    var done by remember { mutableStateOf(false) }
    // Holds the panel's drag offset in pixels, reset to zero on each opening as in the action
    // sheet.
    val sheetY = remember { mutableFloatStateOf(0f) }
    LaunchedEffect(visible) { if (visible) sheetY.floatValue = 0f }
    // 提交成功 900 ms 后重置表单
    LaunchedEffect(done) {
        // Setting `done` back to false restarts this effect with `done` false, which does nothing,
        // so the reset runs once per success. If the sheet leaves composition within the 900ms,
        // the effect is cancelled and the form is not reset.
        if (done) {
            delay(900)
            done = false
            selected = null
            detail = ""
        }
    }

    // The scrim fades in over 160ms and out over 140ms; the panel uses the reverse fade timings
    // alongside its slide.
    AnimatedVisibility(
        visible = visible,
        enter = fadeIn(animationSpec = tween(160)),
        exit = fadeOut(animationSpec = tween(140)),
    ) {
        // Taps on the scrim are ignored while `submitting`, so a report in flight can't be
        // dismissed from outside.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(dm.scrim.copy(alpha = 0.32f))
                .pressable(remember { MutableInteractionSource() }) { if (!submitting) onDismiss() },
        )
    }
    // Slides the panel in and out by its own height, fading alongside the slide.
    AnimatedVisibility(
        visible = visible,
        enter = slideInVertically(initialOffsetY = { it }) + fadeIn(tween(140)),
        exit = slideOutVertically(targetOffsetY = { it }) + fadeOut(tween(160)),
    ) {
        // Bottom-aligns the panel inside the full-screen box.
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
            // The second argument `!submitting` is passed to the drag handler on both the panel
            // and the grab area, tying dragging to the submitting state as well.
            Column(
                modifier = Modifier
                    .dragDownToDismiss(sheetY, !submitting, 80.dp, onDismiss = onDismiss)
                    .graphicsLayer { translationY = sheetY.floatValue }
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(topStart = 26.dp, topEnd = 26.dp))
                    .background(dm.paper0)
                    .border(1.dp, dm.line, RoundedCornerShape(topStart = 26.dp, topEnd = 26.dp))
                    .navigationBarsPadding()
                    .padding(start = 20.dp, top = 10.dp, end = 20.dp, bottom = 22.dp),
            ) {
                // The grab area shares the same `sheetY` and the same submitting gate as the
                // panel.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .dragDownToDismiss(sheetY, !submitting, 80.dp, onDismiss = onDismiss),
                ) {
                    // Emits the handle bar and its trailing spacer.
                    SheetGrab()
                }
                // The title is fixed above the scrolling area, so it stays visible however long
                // the reason list is.
                Text(
                    text = title,
                    modifier = Modifier.padding(bottom = 6.dp),
                    color = dm.ink0,
                    fontSize = 17.sp,
                    fontFamily = DaymarkFonts.display,
                    lineHeight = 22.sp,
                )

                // Only the reasons, the text field and the error scroll. The header and the submit
                // area below stay fixed.
                Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                    // 举报理由单选
                    ReportReason.entries.forEach { reason ->
                        ReasonRow(
                            reason = reason,
                            selected = selected == reason,
                            enabled = !submitting,
                            onClick = { selected = reason; errMessage = null },
                        )
                    }

                    // The field is disabled while a submit is in flight and during the 900ms
                    // confirmation, so the text can't change under a pending or finished report.
                    BasicTextField(
                        value = detail,
                        onValueChange = { detail = it.take(200) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 44.dp)
                            .background(dm.paper1, RoundedCornerShape(12.dp))
                            .border(1.dp, dm.line, RoundedCornerShape(12.dp))
                            .padding(horizontal = 12.dp, vertical = 10.dp),
                        enabled = !submitting && !done,
                        textStyle = TextStyle(
                            color = dm.ink0,
                            fontSize = 13.sp,
                            lineHeight = 20.sp,
                        ),
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                        maxLines = 3,
                        cursorBrush = SolidColor(dm.accent),
                        decorationBox = { inner ->
                            if (detail.isEmpty()) {
                                // The placeholder is drawn only while `detail` is empty; typing
                                // one character removes it.
                                Text(
                                    text = "补充说明（选填）",
                                    color = dm.ink3,
                                    fontSize = 13.sp,
                                )
                            }
                            inner()
                        },
                    )

                    // 提交失败的错误提示
                    if (errMessage != null) {
                        // `errMessage` is a delegated property, so Kotlin can't smart-cast it
                        // after the null check; `orEmpty()` gives the `String` that `Text` needs.
                        Text(
                            text = errMessage.orEmpty(),
                            modifier = Modifier.padding(top = 6.dp),
                            color = dm.accent,
                            fontSize = 11.5.sp,
                        )
                    }
                }

                // Fixed 14dp gap between the scrolling content and the submit area.
                Spacer(Modifier.height(14.dp))
                // On success the button is replaced by this fixed-height box. It reads "已收到…"
                // until the 900ms reset brings the button back.
                if (done) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(38.dp)
                            .clip(CircleShape)
                            .background(dm.paper2),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The message is fixed text and does not include the reason that was
                        // submitted.
                        Text(text = "已收到，我们会尽快处理", color = dm.ink1, fontSize = 13.sp)
                    }
                } else {
                    // The button is disabled while no reason is chosen, and it shows its loading
                    // state from the caller's `submitting` flag.
                    InkButton(
                        "提交",
                        {
                            // Guards against a null selection even though the button is disabled
                            // then; with no reason chosen, `onSubmit` is never called.
                            val chosen = selected ?: return@InkButton
                            // Sends the reason's `key` and the trimmed detail, so "  spam  "
                            // arrives as "spam" and whitespace-only text arrives empty. The
                            // completion may be called later; null marks success, any string is
                            // shown as the error, and the form is kept for a retry.
                            onSubmit(chosen.key, detail.trim()) { err ->
                                if (err == null) {
                                    errMessage = null
                                    done = true
                                } else {
                                    errMessage = err
                                }
                            }
                        },
                        Modifier.fillMaxWidth(),
                        loading = submitting,
                        enabled = selected != null,
                    )
                }
            }
        }
    }
}

/// 拉黑确认面板：提示文案 + 取消 / 拉黑。提交中不可拖动或点遮罩关闭。
@Composable
fun BlockConfirmSheet(
    visible: Boolean,
    name: String,
    submitting: Boolean,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    // Same drag-offset setup as the other sheets, reset to zero whenever the sheet opens.
    val dm = LocalDaymark.current
    val sheetY = remember { mutableFloatStateOf(0f) }
    LaunchedEffect(visible) { if (visible) sheetY.floatValue = 0f }

    // The scrim fades on the same timings as the other sheets.
    AnimatedVisibility(
        visible = visible,
        enter = fadeIn(animationSpec = tween(160)),
        exit = fadeOut(animationSpec = tween(140)),
    ) {
        // Like the report sheet, scrim taps do nothing while `submitting`.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(dm.scrim.copy(alpha = 0.32f))
                .pressable(remember { MutableInteractionSource() }) { if (!submitting) onDismiss() },
        )
    }
    // Slides the confirmation panel in from its own height below the screen.
    AnimatedVisibility(
        visible = visible,
        enter = slideInVertically(initialOffsetY = { it }) + fadeIn(tween(140)),
        exit = slideOutVertically(targetOffsetY = { it }) + fadeOut(tween(160)),
    ) {
        // Bottom-aligns the panel.
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
            // `!submitting` goes to both drag handlers, matching the no-drag rule in the
            // function's doc comment.
            Column(
                modifier = Modifier
                    .dragDownToDismiss(sheetY, !submitting, 80.dp, onDismiss = onDismiss)
                    .graphicsLayer { translationY = sheetY.floatValue }
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(topStart = 26.dp, topEnd = 26.dp))
                    .background(dm.paper0)
                    .border(1.dp, dm.line, RoundedCornerShape(topStart = 26.dp, topEnd = 26.dp))
                    .navigationBarsPadding()
                    .padding(start = 20.dp, top = 10.dp, end = 20.dp, bottom = 22.dp),
            ) {
                // Grab area with the same gated drag handler and shared offset.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .dragDownToDismiss(sheetY, !submitting, 80.dp, onDismiss = onDismiss),
                ) {
                    // Handle bar plus 16dp spacer.
                    SheetGrab()
                }
                // `name` is inserted as given; an empty name leaves a double space in the
                // sentence.
                Text(
                    text = "拉黑后不再看到 $name 的动态与评论",
                    modifier = Modifier.padding(bottom = 4.dp),
                    color = dm.ink0,
                    fontSize = 16.sp,
                    fontFamily = DaymarkFonts.display,
                    lineHeight = 22.sp,
                )
                // Gap between the message and the buttons.
                Spacer(Modifier.height(14.dp))
                // The two weighted buttons split the row width equally, with 10dp between them.
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Cancel is disabled during submitting, which together with the scrim and drag
                    // gates leaves no way to close the sheet from inside it mid-request.
                    GhostButton("取消", onDismiss, Modifier.weight(1f), enabled = !submitting)
                    // Confirm only calls `onConfirm`. The sheet does not hide itself, so the
                    // caller sets `submitting` and later `visible`.
                    InkButton("拉黑", onConfirm, Modifier.weight(1f), loading = submitting)
                }
            }
        }
    }
}

/// 已拉黑提示条，带"取消拉黑"入口。
@Composable
fun BlockedStrip(name: String, onUnblock: () -> Unit) {
    // Theme colours for the strip.
    val dm = LocalDaymark.current
    // Feedback callback, run on each unblock tap before the action.
    val tick = rememberSoftTick()
    // The end padding is only 6dp because the unblock text carries its own 10dp horizontal
    // padding.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(dm.paper2)
            .padding(start = 12.dp, top = 6.dp, end = 6.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Decorative icon; `contentDescription` is null, so the text beside it carries the
        // meaning.
        Icon(
            imageVector = DaymarkIcons.block,
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            tint = dm.ink2,
        )
        // Gap between the icon and the name text.
        Spacer(Modifier.width(8.dp))
        // `weight(1f)` takes the free space, pushing the unblock pill to the trailing edge; a long
        // name is squeezed here instead.
        Text(
            text = "已拉黑 $name",
            modifier = Modifier.weight(1f),
            color = dm.ink2,
            fontSize = 12.sp,
        )
        // The clip comes before `pressable`, so the press feedback is confined to the pill shape.
        // The padding after it enlarges the touch area around the text.
        Text(
            text = "取消拉黑",
            modifier = Modifier
                .clip(CircleShape)
                .pressable(remember { MutableInteractionSource() }, 0.94f) {
                    // The feedback runs first, then the caller's unblock. The strip itself does
                    // not change or hide.
                    tick()
                    onUnblock()
                }
                .padding(horizontal = 10.dp, vertical = 6.dp),
            color = dm.ink0,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

// ────────────────────────────────────────────────────────────────────────────
// 内部零件
// ────────────────────────────────────────────────────────────────────────────

/// 面板顶部的拖动把手
@Composable
private fun SheetGrab() {
    // Colours for the handle bar.
    val dm = LocalDaymark.current
    // `fillMaxWidth` followed by `wrapContentWidth(Center)` centres the fixed 36dp-by-4dp bar
    // within the full sheet width.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .wrapContentWidth(Alignment.CenterHorizontally)
            .width(36.dp)
            .height(4.dp)
            .clip(CircleShape)
            .background(dm.lineStrong),
    )
    // The gap is emitted into the caller's column, so every sheet gets the same 16dp below the
    // handle.
    Spacer(Modifier.height(16.dp))
}

/// 一行命令：图标 + 文字，整行可点；`enabled=false` 时置灰且不可点。
/// 没有图标时留出同宽的空位，文字仍与有图标的行对齐；`destructive` 的行用强调色。
@Composable
fun SheetRow(
    icon: ImageVector?,
    label: String,
    enabled: Boolean = true,
    destructive: Boolean = false,
    onClick: () -> Unit,
) {
    // Theme colours for the row.
    val dm = LocalDaymark.current
    // Feedback callback, run on each tap before `onClick`.
    val tick = rememberSoftTick()
    // Disabled takes precedence: a row with `enabled=false` and `destructive=true` is drawn in
    // `ink3`, not the accent.
    val tint = if (!enabled) dm.ink3 else if (destructive) dm.accent else dm.ink1
    // The clip is applied before `pressable` so the 14dp-rounded shape bounds the press feedback.
    // `enabled` is passed through, so disabled rows ignore taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .pressable(remember { MutableInteractionSource() }, 0.98f, enabled) {
                // Plays the feedback before the row's action, so it still plays when `onClick`
                // closes the sheet.
                tick()
                onClick()
            }
            .padding(horizontal = 10.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Icon and text share `tint`, so disabled and destructive states colour both.
        if (icon != null) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = tint,
            )
        } else {
            // The 16dp placeholder plus the 10dp spacer keeps text starting 26dp in, whether or
            // not the row has an icon.
            Spacer(Modifier.size(16.dp))
        }
        Spacer(Modifier.width(10.dp))
        // Row label, coloured with the same tint as the icon.
        Text(
            text = label,
            color = tint,
            fontSize = 14.sp,
        )
    }
}

/// 一行理由：单选圆点 + 文字，整行可点。
@Composable
private fun ReasonRow(
    reason: ReportReason,
    selected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // Theme colours for the row.
    val dm = LocalDaymark.current
    // Feedback callback, run on each tap before `onClick`.
    val tick = rememberSoftTick()
    // `enabled` goes to `pressable`. While the report is submitting, every reason row ignores taps
    // and the selection can't change.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .pressable(remember { MutableInteractionSource() }, 0.985f, enabled) {
                // Plays the feedback before the selection changes.
                tick()
                onClick()
            }
            .padding(horizontal = 8.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 16dp ring whose border turns to the accent colour when selected. An 8dp filled dot
        // inside marks the choice.
        Box(
            modifier = Modifier
                .size(16.dp)
                .clip(CircleShape)
                .border(1.dp, if (selected) dm.accent else dm.lineStrong, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // The inner dot is only composed for the selected reason; other rows show an empty
            // ring.
            if (selected) {
                Box(Modifier.size(8.dp).clip(CircleShape).background(dm.accent))
            }
        }
        Spacer(Modifier.width(10.dp))
        // The selected reason's text is also darker and medium weight, so the choice reads from
        // the text as well as the dot.
        Text(
            text = reason.label,
            color = if (selected) dm.ink0 else dm.ink1,
            fontSize = 13.5.sp,
            fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal,
        )
    }
}
