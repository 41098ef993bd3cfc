package plan.jiyiho.cn.daymark.ui.activity

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import plan.jiyiho.cn.daymark.data.account.ActivityAdvTask
import plan.jiyiho.cn.daymark.ui.icons.DaymarkIcons
import plan.jiyiho.cn.daymark.ui.theme.DaymarkFonts
import plan.jiyiho.cn.daymark.ui.theme.localDaymark

// 广告任务行：任务本身、小红书 / 抖音的关注号填写与展示、群号对话框。
@Composable
private fun AdvTaskRow(
    task: ActivityAdvTask,
    uid: String,
    onTaskClick: (String) -> Unit,
    onVerify: (String) -> Unit,
    onSubmit: (String, String) -> Unit,
    onRemove: () -> Unit,
) {
    val colors = localDaymark.current
    var showDialog by remember { mutableStateOf(false) }
    // The draft is keyed on task.pf, so it survives recomposition but resets to empty when the
    // platform changes.
    var accInput by remember(task.pf) { mutableStateOf("") }
    // Only 小红书 and 抖音 tasks carry a 关注 account.
    val hasAcc = task.pf == "xhs" || task.pf == "douyin"

    Column(Modifier.fillMaxWidth()) {
        TaskRow(task.claimed) {
            Text(
                task.name,
                modifier = Modifier.weight(1f).clickable { onTaskClick(task.id) },
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // verified is checked before claimed, so a task that is both shows 移除 rather than 验证.
            when {
                task.verified -> ActionButton("移除", enabled = true, active = false, onClick = onRemove)
                task.claimed -> ActionButton("验证", enabled = true, active = true, onClick = { onVerify(task.id) })
                else -> ActionButton("去做", enabled = true, active = true, onClick = { showDialog = true })
            }
        }

        // 小红书 / 抖音：未领取、未验证且还没提交关注号 → 填写条目。
        if (hasAcc && !task.claimed && !task.verified && task.acc.isNullOrBlank()) {
            // hasAcc already limits pf to xhs or douyin, so any other value here means 抖音.
            val platformName = if (task.pf == "xhs") "小红书" else "抖音"
            val canSubmit = accInput.isNotBlank()
            // Shared by the IME Done action and the 提交 button, so blank or whitespace-only input
            // is ignored on both paths. The value is trimmed before it is passed on.
            val submit: () -> Unit = {
                if (canSubmit) onSubmit(task.id, accInput.trim())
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
                    // The placeholder sits under the text field in the same Box. It also shows for
                    // whitespace-only input, since isBlank treats that as empty.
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
                // The button is always enabled. active only reflects canSubmit, and a tap with
                // blank input does nothing.
                ActionButton("提交", enabled = true, active = canSubmit, onClick = submit)
            }
        }

        // 已提交的关注号：领取或验证后图标高亮。
        if (hasAcc && !task.acc.isNullOrBlank()) {
            // This row and the entry row never show together, because entry requires acc to be
            // blank.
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
                // fill = false lets the text shrink and ellipsize without pushing the row wider
                // than its content.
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
        if (showDialog) {
            // Within this row, showDialog is cleared only through onClaimed.
            GroupNoDialog(uid, onClaimed = { showDialog = false })
        }
    }
}
