/*
 * Renders the activity center from a nullable ActivityState. Narrow layouts get a single scrolling
 * column of summary cards, and wide layouts get two panes: cards on the left and TasksScreen on
 * the right. Both layouts branch the same way: a skeleton while loading with no state, a message
 * when there is still no state, otherwise one card per task group. Each card counts claimed tasks
 * for its progress and takes its chips from basicRewards or advRewards. A card tap calls
 * onOpenTasks in single-pane mode but flips a local tab in two-pane mode, and that tab picks the
 * list TasksScreen shows.
 */
package plan.jiyiho.cn.daymark.ui.activity

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import plan.jiyiho.cn.daymark.data.account.ActivityState
import plan.jiyiho.cn.daymark.ui.contentMaxWidth
import plan.jiyiho.cn.daymark.ui.rememberTick
import plan.jiyiho.cn.daymark.ui.rememberWindowClass
import plan.jiyiho.cn.daymark.ui.components.BrandMark
import plan.jiyiho.cn.daymark.ui.components.CircleIconButton
import plan.jiyiho.cn.daymark.ui.components.EmptyState
import plan.jiyiho.cn.daymark.ui.components.Hairline
import plan.jiyiho.cn.daymark.ui.components.SkeletonBlock
import plan.jiyiho.cn.daymark.ui.components.pressable
import plan.jiyiho.cn.daymark.ui.icons.DaymarkIcons
import plan.jiyiho.cn.daymark.ui.theme.DaymarkFonts
import plan.jiyiho.cn.daymark.ui.theme.LocalDaymark
import plan.jiyiho.cn.daymark.ui.theme.easeOut

/** 活动主页：窄屏单栏，宽屏双栏。 */
@Composable
fun ActivityScreen(
    state: ActivityState?,
    loading: Boolean,
    twoPane: Boolean,
    onBack: () -> Unit,
    onOpenTasks: (Boolean) -> Unit,
    onGoTask: (String) -> Unit,
    onGoAdv: (String) -> Unit,
    onClaim: (String) -> Unit,
    onBind: (String, String) -> Unit,
    onOpenMember: () -> Unit,
) {
    val d = LocalDaymark.current
    // Screens narrower than 360dp get tighter horizontal padding, e.g. 340dp gives hp = 16dp and
    // 360dp gives 20dp; hp is only used by the single-pane layout.
    val sm = LocalConfiguration.current.screenWidthDp < 360
    val hp = if (sm) 16.dp else 20.dp

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(start = 14.dp, end = 20.dp, top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            CircleIconButton(DaymarkIcons.back, "返回", onBack)
            Spacer(Modifier.width(8.dp))
            // The header title is skipped in two-pane mode because the left column there draws its
            // own copy of it.
            if (!twoPane) Text("活动中心", color = d.ink0, fontSize = 20.sp, fontFamily = DaymarkFonts.display, letterSpacing = 2.sp)
            Spacer(Modifier.weight(1f))
        }
        Hairline(Modifier.padding(top = 10.dp))

        // The single-pane branch only needs onOpenTasks; the per-task callbacks go to the two-pane
        // branch, whose right pane acts on tasks directly. weight(1f) gives the body all height
        // left under the header and hairline.
        if (twoPane) {
            ActivityTwoPane(state, loading, onGoTask, onGoAdv, onClaim, onBind, onOpenMember, Modifier.weight(1f))
        } else {
            ActivitySingle(state, loading, hp, onOpenTasks, Modifier.weight(1f))
        }
    }
}

@Composable
private fun ActivitySingle(state: ActivityState?, loading: Boolean, hp: Dp, onOpenTasks: (Boolean) -> Unit, modifier: Modifier = Modifier) {
    val d = LocalDaymark.current
    val scroll = rememberScrollState()
    // Padding comes after verticalScroll, so the insets scroll along with the content instead of
    // staying fixed.
    Column(modifier.fillMaxWidth().verticalScroll(scroll).padding(start = hp, end = hp, top = 8.dp, bottom = 12.dp)) {
        // The loading case is checked first, so the skeleton appears only while no state exists
        // yet; once a state is present, cards show even if loading is still true.
        when {
            state == null && loading -> ActivitySkeleton()
            state == null -> EmptyState("没读到活动信息", modifier = Modifier.padding(top = 26.dp), icon = DaymarkIcons.activity)
            else -> {
                // Progress counts claimed tasks, not finished ones: three basic tasks with two
                // claimed give 2/3.
                val (basicDone, basicTotal) = state.basicTasks.count { it.claimed } to state.basicTasks.size
                ActivityCard(DaymarkIcons.activity, "新手任务", basicDone, basicTotal, basicRewards(state), { onOpenTasks(false) })
                // When advanced tasks are hidden, a hint line takes the second card's place.
                if (state.advVisible) {
                    val (advDone, advTotal) = state.advTasks.count { it.claimed } to state.advTasks.size
                    ActivityCard(
                        DaymarkIcons.sparkle,
                        "新手任务 · 进阶",
                        advDone,
                        advTotal,
                        advRewards(state),
                        { onOpenTasks(true) },
                        Modifier.padding(top = 12.dp),
                    )
                } else {
                    Text(
                        "进阶任务将在新手任务全部领取后出现",
                        color = d.ink3,
                        fontSize = 11.sp,
                        modifier = Modifier.padding(start = 4.dp, top = 12.dp),
                    )
                }
                // The footer is drawn only under real cards, never under the skeleton or empty
                // state.
                ActivityFoot()
            }
        }
    }
}

/**
 * 平板双栏：左 292dp 活动卡区，1px 分隔，右侧任务列表区。
 * 本组件内部持有「新手任务/进阶任务」切换状态，传给右栏的 TasksScreen。
 */
@Composable
private fun ActivityTwoPane(
    state: ActivityState?,
    loading: Boolean,
    onGoTask: (String) -> Unit,
    onGoAdv: (String) -> Unit,
    onClaim: (String) -> Unit,
    onBind: (String, String) -> Unit,
    onOpenMember: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val d = LocalDaymark.current
    val wc = rememberWindowClass()
    val cardScroll = rememberScrollState()
    // false selects the basic list and true the advanced list; the value lives only as long as
    // this composable stays in composition.
    var tab by remember { mutableStateOf(false) }
    // Requiring advVisible and a non-null state means a stale tab = true falls back to the basic
    // list without being reset, and returns to advanced if it becomes visible again.
    val inAdv = tab && state != null && state.advVisible
    Row(modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        Column(
            Modifier.width(292.dp).fillMaxHeight()
                .padding(start = 22.dp, end = 18.dp, top = 14.dp, bottom = 24.dp)
                .verticalScroll(cardScroll),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top,
        ) {
            Text(
                "活动中心",
                color = d.ink0,
                fontSize = 20.sp,
                fontFamily = DaymarkFonts.display,
                letterSpacing = 2.sp,
                modifier = Modifier.padding(bottom = 14.dp),
            )
            when {
                state == null && loading -> ActivitySkeleton()
                state == null -> Text("没读到活动信息", color = d.ink2, fontSize = 12.sp)
                else -> {
                    val (basicDone, basicTotal) = state.basicTasks.count { it.claimed } to state.basicTasks.size
                    // Compact cards hide the status label, and exactly one of the two cards is
                    // highlighted, following inAdv.
                    ActivityCard(
                        DaymarkIcons.activity,
                        "新手任务",
                        basicDone,
                        basicTotal,
                        basicRewards(state),
                        { tab = false },
                        compact = true,
                        highlighted = !inAdv,
                    )
                    if (state.advVisible) {
                        val (advDone, advTotal) = state.advTasks.count { it.claimed } to state.advTasks.size
                        ActivityCard(
                            DaymarkIcons.sparkle,
                            "新手任务 · 进阶",
                            advDone,
                            advTotal,
                            advRewards(state),
                            { tab = true },
                            Modifier.padding(top = 10.dp),
                            compact = true,
                            highlighted = inAdv,
                        )
                    } else {
                        Text(
                            "进阶任务将在新手任务全部领取后出现",
                            color = d.ink3,
                            fontSize = 11.sp,
                            modifier = Modifier.padding(start = 4.dp, top = 12.dp),
                        )
                    }
                }
            }
        }
        // A 1dp full-height line in the theme line color separates the card column from the task
        // pane.
        Box(Modifier.width(1.dp).fillMaxHeight().background(d.line))
        Box(Modifier.weight(1f).fillMaxHeight(), contentAlignment = Alignment.TopCenter) {
            // The task pane is centered and capped at the window class's content width, so very
            // wide windows do not stretch the list.
            Column(Modifier.widthIn(max = wc.contentMaxWidth).fillMaxHeight(), horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
                // The list follows inAdv, so tapping a left card swaps the tasks in place without
                // navigating; the state is forwarded as-is, even when null.
                TasksScreen(
                    state,
                    inAdv,
                    true,
                    {},
                    onGoTask,
                    onGoAdv,
                    onClaim,
                    onBind,
                    onOpenMember,
                )
            }
        }
    }
}

/**
 * Shared summary card: icon and title, an optional status label, a progress bar with a done/total
 * count, and a wrapping row of reward chips.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ActivityCard(
    icon: ImageVector,
    title: String,
    done: Int,
    total: Int,
    rewards: List<RewardSpec>,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
    highlighted: Boolean? = null,
) {
    val d = LocalDaymark.current
    val tickClick = rememberTick()
    val ix = remember { MutableInteractionSource() }
    // Only an explicit true highlights; null and false draw the same unhighlighted card.
    val highlight = highlighted == true
    val bg = if (highlight) d.paper2 else d.paper1
    val lineC = if (highlight) d.lineStrong else d.line
    val shape = RoundedCornerShape(if (compact) 16.dp else 18.dp)
    // The tick fires before the caller's action, so it runs even if onClick navigates away.
    val clickAction: () -> Unit = { tickClick(); onClick() }
    // Clip comes before background so the fill is rounded, and pressable comes before padding so
    // the whole card, padding included, is the press target.
    Column(
        modifier
            .fillMaxWidth()
            .clip(shape)
            .background(bg)
            .border(1.dp, lineC, shape)
            .pressable(ix, pressedScale = 0.985f, onClick = clickAction)
            .padding(if (compact) 14.dp else 16.dp),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            Box(
                Modifier
                    .size(if (compact) 36.dp else 40.dp)
                    .clip(RoundedCornerShape(if (compact) 12.dp else 13.dp))
                    .background(d.paper2),
                contentAlignment = Alignment.Center,
            ) {
                Icon(icon, null, Modifier.size(if (compact) 18.dp else 20.dp), d.ink1)
            }
            Spacer(Modifier.width(12.dp))
            // weight(1f, false) lets a long title shrink and ellipsize without filling the row, so
            // the status label stays right next to it.
            Text(
                title,
                color = d.ink0,
                fontSize = 15.sp,
                letterSpacing = 0.3.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f, false),
            )
            if (!compact) {
                Text(
                    if (total > 0 && done >= total) "已完成" else "进行中",
                    color = d.ink2,
                    fontSize = 11.5.sp,
                    maxLines = 1,
                    textAlign = TextAlign.End,
                    modifier = Modifier.padding(start = 8.dp),
                )
            }
        }
        Spacer(Modifier.height(14.dp))
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            // The zero guard avoids dividing by zero; e.g. 2 of 5 claimed gives 0.4, and 0 of 0
            // gives 0.
            ActivityProgressBar((if (total <= 0) 0f else done.toFloat() / total), Modifier.weight(1f))
            Text(
                "$done/$total",
                color = d.ink1,
                fontSize = 11.5.sp,
                maxLines = 1,
                textAlign = TextAlign.End,
                modifier = Modifier.padding(start = 10.dp).widthIn(min = 34.dp),
            )
        }
        // The chip row is left out entirely when there are no rewards, so no top padding is added.
        if (rewards.isNotEmpty()) {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                modifier = Modifier.fillMaxWidth().padding(top = 13.dp),
            ) {
                rewards.forEach { RewardChip(it) }
            }
        }
    }
}

/** 新手任务卡的奖励芯片：迹点合计 + 新手礼包。 */
private fun basicRewards(state: ActivityState): List<RewardSpec> = buildList {
    // Points are summed over every basic task, claimed or not, e.g. 10 + 20 + 30 gives a "+60 迹点"
    // chip; a total of 0 adds no chip.
    val mp = state.basicTasks.sumOf { it.rewardMp }
    if (mp > 0) add(RewardSpec("+$mp 迹点", RewardTone.Mp))
    if (state.basicGift.label.isNotBlank()) add(RewardSpec(state.basicGift.label, RewardTone.Vip))
}

/** 进阶任务按 label 聚合（同名任务计数），再附上进阶礼包。 */
private fun advRewards(state: ActivityState): List<RewardSpec> = buildList {
    // Tasks are counted per label and blank labels are dropped after counting, e.g. labels A, A, B
    // give the chips "A ×2" and "B".
    state.advTasks
        .groupingBy { it.label }
        .eachCount()
        .filterKeys { it.isNotBlank() }
        .forEach { (label, count) ->
            add(RewardSpec(if (count > 1) "$label ×$count" else label, RewardTone.Vip))
        }
    // Here the task chips take the Vip tone and the gift chip the Mp tone, the reverse of the
    // pairing in basicRewards.
    if (state.advGift.label.isNotBlank()) add(RewardSpec(state.advGift.label, RewardTone.Mp))
}

@Composable
fun RewardChip(reward: RewardSpec, modifier: Modifier = Modifier, bullet: Boolean = false, dim: Boolean = false) {
    val d = LocalDaymark.current
    val shape = RoundedCornerShape(7.dp)
    // Only the Vip tone counts as crown style; every other tone uses the neutral paper and accent
    // colors.
    val isCrown = reward.tone == RewardTone.Vip
    // dim and bullet both drop the fill, but only dim mutes the text and icon colors; a bullet
    // chip keeps the tone colors.
    val bg = when {
        dim -> Color.Transparent
        bullet -> Color.Transparent
        isCrown -> d.goldSoft
        else -> d.paper2
    }
    val fg = when {
        dim -> d.ink3
        isCrown -> d.gold
        else -> d.ink1
    }
    val iconColor = when {
        dim -> d.ink3
        isCrown -> d.goldFill
        else -> d.accent
    }
    Row(
        modifier
            .clip(shape)
            .background(bg)
            .then(if (isCrown && !dim && !bullet) Modifier.border(1.dp, d.goldLine, shape) else Modifier)
            .padding(horizontal = if (bullet) 0.dp else 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The icon shape follows the tone even when dimmed; only its color changes.
        Icon(if (isCrown) DaymarkIcons.crown else DaymarkIcons.markSeal, null, Modifier.size(11.dp), iconColor)
        Spacer(Modifier.width(4.dp))
        // Text is capped at 150dp and ellipsized, so one long label cannot widen a FlowRow line
        // past that.
        Text(reward.text, color = fg, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.widthIn(max = 150.dp))
    }
}

@Composable
fun ActivityProgressBar(progress: Float, modifier: Modifier = Modifier) {
    val d = LocalDaymark.current
    // Progress is clamped to 0..1 before animating, so fillMaxWidth always gets a valid fraction;
    // changes ease in over 250ms instead of jumping.
    val p by animateFloatAsState(progress.coerceIn(0f, 1f), tween(250, easing = easeOut), label = "activityProgress")
    // The outer box is the 4dp track, and the inner box fills fraction p of its width in the
    // accent color.
    Box(modifier.fillMaxWidth().height(4.dp).clip(RoundedCornerShape(2.dp)).background(d.paper3)) {
        Box(Modifier.fillMaxWidth(p).fillMaxHeight().clip(RoundedCornerShape(2.dp)).background(d.accent))
    }
}

@Composable
fun ActivityFoot(modifier: Modifier = Modifier) {
    val d = LocalDaymark.current
    // The row aligns to the bottom so the mark sits on the same line as the two texts, which align
    // by baseline despite their different sizes.
    Row(
        modifier.fillMaxWidth().padding(top = 26.dp, bottom = 40.dp),
        verticalAlignment = Alignment.Bottom,
        horizontalArrangement = Arrangement.Center,
    ) {
        // The 2dp bottom padding lifts the mark slightly off the shared bottom edge.
        BrandMark(15.dp, Modifier.padding(bottom = 2.dp))
        Spacer(Modifier.width(7.dp))
        Text("时迹", color = d.ink2, fontSize = 13.sp, fontFamily = DaymarkFonts.display, letterSpacing = 1.sp, modifier = Modifier.alignByBaseline())
        Spacer(Modifier.width(7.dp))
        Text("DAYMARK", color = d.ink2, fontSize = 7.5.sp, fontFamily = DaymarkFonts.display, letterSpacing = 1.6.sp, modifier = Modifier.alignByBaseline())
    }
}

/**
 * Placeholder for two cards, sized like a non-compact ActivityCard: 18dp corners, 16dp padding, a
 * 40dp icon box with 13dp corners, a 4dp bar and two 21dp chips. The two-pane column uses these
 * sizes too, even though its real cards are compact.
 */
@Composable
private fun ActivitySkeleton() {
    val d = LocalDaymark.current
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        repeat(2) {
            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(d.paper1).border(1.dp, d.line, RoundedCornerShape(18.dp)).padding(16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    SkeletonBlock(Modifier.size(40.dp), RoundedCornerShape(13.dp))
                    Spacer(Modifier.width(12.dp))
                    SkeletonBlock(Modifier.width(96.dp).height(15.dp))
                }
                Spacer(Modifier.height(14.dp))
                SkeletonBlock(Modifier.fillMaxWidth().height(4.dp), RoundedCornerShape(2.dp))
                Spacer(Modifier.height(13.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    SkeletonBlock(Modifier.width(86.dp).height(21.dp), RoundedCornerShape(7.dp))
                    SkeletonBlock(Modifier.width(116.dp).height(21.dp), RoundedCornerShape(7.dp))
                }
            }
        }
    }
}
