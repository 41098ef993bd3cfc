package plan.jiyiho.cn.daymark.ui.activity

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.delay
import plan.jiyiho.cn.daymark.data.account.ActivityAdvTask
import plan.jiyiho.cn.daymark.ui.rememberTick
import plan.jiyiho.cn.daymark.ui.theme.LocalDaymark

private fun advTaskRowFlag(state: MutableState<Boolean>): Boolean = state.value
private fun setAdvTaskRowFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun advTaskRowQuery(state: MutableState<String>): String = state.value
@Composable
private fun RowScope.advTaskRowContent(
    task: ActivityAdvTask,
    onClaim: (String) -> Unit,
    openQq: () -> Unit,
    onComplete: (String) -> Unit,
    groupNoOpen: MutableState<Boolean>,
) {
    // A blank sub is passed as null rather than as an empty string.
    TaskTexts(task.name, task.sub.ifBlank { null }, task.claimed, Modifier.weight(1f))
    if (task.label.isNotBlank()) RewardChip(RewardSpec(task.label, RewardTone.Vip), Modifier, true, task.claimed && task.expired)
    Spacer(Modifier.width(10.dp))
    // Group tasks always go to GroupAction, so their claimed and verified flags are never checked
    // by the branches below.
    if (task.pf == "group") {
        GroupAction(task, onClaim, openQq) { setAdvTaskRowFlag(groupNoOpen, true) }
    } else if (task.claimed) {
        DoneMark("已领")
    } else if (task.verified) {
        // The claim key is "a:" plus the task's pf, so a group claim sends "a:group".
        ActionButton("领取", true) { onClaim("a:${task.pf}") }
    } else if (!task.acc.isNullOrBlank()) {
        ActionButton("待核销", false, enabled = false)
    } else {
        ActionButton("去完成", false) { onComplete(task.pf) }
    }
}

private fun advTaskRowSubmit(
    dismissable: Boolean,
    onSubmitAccount: (String, String) -> Unit,
    task: ActivityAdvTask,
    acctInput: MutableState<String>,
) {
    // When not dismissable, nothing is sent and the typed account is kept.
    if (!dismissable) return
    onSubmitAccount(task.pf, advTaskRowQuery(acctInput).trim())
    setAdvTaskRowQuery(acctInput, "")
}

@Composable
private fun GroupAction(
    task: ActivityAdvTask,
    onClaim: (String) -> Unit,
    openQq: () -> Unit,
    openGroupNo: () -> Unit,
) {
    when {
        // The expired check has to come before the plain claimed check, or a claimed task that has
        // expired would show "已领" instead of "已失效".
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
    val switched = rememberTick()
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
        groupNoDialogContent(colors, onDismiss, number, closeInteraction, switched, clipboard, copied, primaryInteraction)
    }
}

private fun groupNoDialogCopied(state: MutableState<Boolean>): Boolean = state.value
private fun setGroupNoDialogCopied(state: MutableState<Boolean>, value: Boolean) { state.value = value }
