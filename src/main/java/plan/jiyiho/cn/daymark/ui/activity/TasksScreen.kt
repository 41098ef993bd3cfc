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
    // Screens narrower than 360dp get 16dp side padding instead of 20dp.
    val pad = if (cfg.screenWidthDp < 360) 16.dp else 20.dp

    Column(Modifier.fillMaxSize()) {
        // When embedded in the compact home, the back row and its hairline are left out, and the
        // summary takes 16dp top padding instead of 10dp.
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
        if (data == null) {
            Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                Text("没读到活动信息", color = c.ink2, fontSize = 12.sp)
            }
            // This leaves only the outer Column's lambda, so the header above stays on screen
            // while the summary, list and gift card are skipped.
            return@Column
        }

        // The gift, count and total all follow isAdvanced, so they always describe the same task
        // list.
        val gift = if (isAdvanced) data.advGift else data.basicGift
        // Progress counts claimed tasks only, so a finished but unclaimed task does not add to
        // done.
        val done = if (isAdvanced) data.advTasks.count { it.claimed } else data.basicTasks.count { it.claimed }
        val total = if (isAdvanced) data.advTasks.size else data.basicTasks.size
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
            // total of zero would make done / total a 0/0 NaN, so an empty list shows an empty
            // bar. For example, 3 claimed of 5 gives 0.6.
            ActivityProgressBar(if (total <= 0) 0f else done.toFloat() / total, Modifier.fillMaxWidth())
            // The accumulated points line appears only in basic mode.
            if (!isAdvanced) Row(Modifier.padding(top = 11.dp), verticalAlignment = Alignment.CenterVertically) {
                BrandMark(13.dp); Spacer(Modifier.width(7.dp))
                Text("已累计", color = c.ink1, fontSize = 12.sp)
                Text(" ${data.accumMp} ", color = c.accent, fontSize = 12.sp, fontFamily = DaymarkFonts.mono, fontWeight = FontWeight.Medium)
                Text("迹点", color = c.ink1, fontSize = 12.sp)
            }
        }

        // weight(1f) gives this column the remaining height, so only the task list and gift card
        // scroll while the summary above stays put.
        Column(
            Modifier.fillMaxWidth().weight(1f)
                .verticalScroll(scroll)
                .padding(start = pad, end = pad, bottom = 12.dp),
        ) {
            val sh = RoundedCornerShape(18.dp)
            Column(Modifier.fillMaxWidth().clip(sh).background(c.paper1).border(1.dp, c.line, sh)) {
                if (isAdvanced) {
                    // A hairline goes only between rows, never above the first one.
                    data.advTasks.forEachIndexed { i, t ->
                        if (i > 0) Hairline(Modifier.padding(horizontal = 14.dp))
                        AdvTaskRow(t, data.links.group, onGoAdv, onClaim, onBind, onOpenMember)
                    }
                } else {
                    data.basicTasks.forEachIndexed { i, t ->
                        if (i > 0) Hairline(Modifier.padding(horizontal = 14.dp))
                        BasicTaskRow(t, onGoTask, onClaim)
                    }
                }
            }
            GiftCard(gift, isAdvanced, onClaim, Modifier.padding(top = 12.dp))
            ActivityFoot()
        }
    }
}
