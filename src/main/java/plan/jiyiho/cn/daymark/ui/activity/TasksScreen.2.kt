package plan.jiyiho.cn.daymark.ui.activity

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import plan.jiyiho.cn.daymark.data.account.ActivityBasicTask

// Lays out a basic task's texts, reward chip and its claim, go or done action.
@Composable
private fun BasicTaskRow(
    task: ActivityBasicTask,
    onGo: (String) -> Unit,
    onClaim: (String) -> Unit,
) {
    TaskRow(claimed = task.claimed) {
        // Weight 1 gives the texts the leftover space after the chip and action are measured.
        TaskTexts(name = task.name, subtitle = null, claimed = task.claimed, modifier = Modifier.weight(1f))
        RewardChip(RewardSpec("+${task.rewardMp} 迹点", RewardTone.Mp), Modifier, true, task.claimed)
        Spacer(Modifier.width(10.dp))
        // Claimed is tested before completed, so a task that is both shows the done mark, never a
        // second claim button.
        when {
            task.claimed -> DoneMark("已领")
            // Claims of basic tasks are keyed with a "b:" prefix.
            task.completed -> ActionButton("领取", enabled = true) { onClaim("b:${task.key}") }
            else -> ActionButton("去完成", enabled = false) { onGo(task.key) }
        }
    }
}
