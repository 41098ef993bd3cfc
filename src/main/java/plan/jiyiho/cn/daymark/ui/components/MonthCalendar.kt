/*
 * Draws a month calendar that keeps its own browsing offset, in months from the selected date, and
 * reports a tapped day to the caller through onSelect as epoch milliseconds. MonthCalendar holds
 * the anchor Calendar and the offset. The arrows change the offset, and monthTitle and MonthGrid
 * both rebuild the viewed month from the anchor plus that offset. AnimatedContent slides between
 * grids keyed by the offset. MonthGrid lays out a Monday-first grid, moves a single filled circle
 * under the selected day by animating its pixel offset, and builds the picked date when a DayCell
 * is tapped. Nothing is written back to the anchor, so the caller must pass the new millis to move
 * the selection.
 */
package plan.jiyiho.cn.daymark.ui.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Calendar
import kotlin.math.roundToInt
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import plan.jiyiho.cn.daymark.ui.rememberTick
import plan.jiyiho.cn.daymark.ui.icons.DaymarkIcons
import plan.jiyiho.cn.daymark.ui.theme.localDaymark

// 月历：上月 / 月份 / 下月头部、周一起始的星期行（一二三四五六日）、日期网格（选中日用实心 ink0 圆、今天用
// accent 字）。导航自持视图月份，选中时 onSelect 通知调用方。
// 非紧凑模式为 300dp 宽、18dp 圆角、带阴影的浮层；紧凑模式铺满宽度。
@Composable
fun MonthCalendar(
    millis: Long,
    onSelect: (Long) -> Unit,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
) {
    val e = localDaymark.current
    // 视图月份（相对所选日，偏移）。跟随 millis 复位。
    val anchor = remember(millis) { Calendar.getInstance().apply { timeInMillis = millis } }
    // Keyed on millis like anchor, so a new selection from the caller drops the view back to
    // offset 0, the selected date's month. The offset may go negative or past twelve, because
    // Calendar.add rolls the year.
    var offsetMonths by remember(millis) { mutableIntStateOf(0) }

    // Compact mode adds only padding. The floating mode draws its shadow, fill and border with the
    // same 18dp shape, so their edges line up.
    val surface =
        if (compact) {
            Modifier
                .fillMaxWidth()
                .padding(start = 14.dp, top = 10.dp, end = 14.dp, bottom = 14.dp)
        } else {
            Modifier
                .width(300.dp)
                .shadow(
                    elevation = 24.dp,
                    shape = RoundedCornerShape(18.dp),
                    ambientColor = e.scrim,
                    spotColor = e.scrim,
                ).background(e.paper1, RoundedCornerShape(18.dp))
                .border(1.dp, e.line, RoundedCornerShape(18.dp))
                .padding(14.dp)
        }
    // The caller's modifier comes first, so its placement and constraints apply before the surface
    // styling.
    Column(modifier = modifier.then(surface)) {
        // 【月份头部】上月 / 月份 / 下月。
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The arrows only shift the view offset and never call onSelect, so browsing does not
            // change the selection.
            CalendarArrow(
                icon = DaymarkIcons.chevronLeft,
                description = "上个月",
                onClick = { offsetMonths -= 1 },
            )
            // The title is recomputed from anchor and offset on each change; for example, an
            // anchor in December with offset 1 rolls to January of the next year.
            MorphLabel(
                text = monthTitle(anchor, offsetMonths),
                color = e.ink0,
                fontSize = 13.sp,
                modifier = Modifier.weight(1f),
                fontWeight = FontWeight.Medium,
            )
            CalendarArrow(
                icon = DaymarkIcons.chevronRight,
                description = "下个月",
                onClick = { offsetMonths += 1 },
            )
        }
        // 【星期行】周一起始。
        Row(
            Modifier.padding(top = 10.dp, bottom = 4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The labels run Monday to Sunday, which matches the lead computation in MonthGrid.
            listOf("一", "二", "三", "四", "五", "六", "日").forEach { d ->
                Text(
                    text = d,
                    color = e.ink3,
                    fontSize = 10.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.weight(1f),
                )
            }
        }
        // 【日期网格】行数随月份变化，用 AnimatedContent 横滑、animateContentSize 过渡高度；内容顶部居中对齐。
        val gridSpec: AnimatedContentTransitionScope<Int>.() -> ContentTransform = {
            val dir = if (targetState > initialState) 1 else -1
            (
                slideInHorizontally(tween(220)) { dir * it / 5 } + fadeIn(tween(220))
            ) togetherWith (
                slideOutHorizontally(tween(160)) { -dir * it / 5 } + fadeOut(tween(160))
            )
        }
        // Keyed on the offset integer, so a larger target means moving forward: the new grid
        // slides in from a fifth of the width on the right while the old one slides out to the
        // left, and the reverse going back. animateContentSize smooths the height when the row
        // count differs, such as four rows against six.
        AnimatedContent(
            targetState = offsetMonths,
            transitionSpec = gridSpec,
            contentAlignment = Alignment.TopCenter,
            label = "calendarMonth",
            modifier = Modifier
                .fillMaxWidth()
                .animateContentSize(spring(dampingRatio = 0.85f, stiffness = 500f)),
        ) { offset -> MonthGrid(anchor, offset, onSelect) }
    }
}

// 月份网格：给定"相对所选日的偏移月数"画出一月日期格。选中日用实心 ink0 圆、月份对得上才高亮；
// 今天（月份恰好 = 现实当月）用 accent 字。选中日变化时实心圆 pill 移到新位置。
@Composable
private fun MonthGrid(
    anchor: Calendar,
    offsetMonths: Int,
    onSelect: (Long) -> Unit,
) {
    val e = localDaymark.current
    // Read on every recomposition of the grid, so the today highlight follows the current clock
    // date instead of being cached.
    val today = Calendar.getInstance()
    // Gives the first day of the viewed month: the anchor is copied, moved to day 1 and then
    // shifted by offsetMonths. Using day 1 makes DAY_OF_WEEK below return the weekday the month
    // starts on.
    val monthStart =
        remember(offsetMonths, anchor) {
            Calendar.getInstance().apply {
                timeInMillis = anchor.timeInMillis
                set(Calendar.DAY_OF_MONTH, 1)
                add(Calendar.MONTH, offsetMonths)
            }
        }
    val monthYear = monthStart.get(Calendar.YEAR)
    val monthNo = monthStart.get(Calendar.MONTH)
    // This is the actual length of that month, for example 29 for a leap-year February.
    val daysInMonth = monthStart.getActualMaximum(Calendar.DAY_OF_MONTH)
    // 周一起始：DAY_OF_WEEK 为周日=1 … 周六=7，换成 周一=0 … 周日=6。
    val lead = (monthStart.get(Calendar.DAY_OF_WEEK) + 5) % 7
    // Rounds the filled cells up to whole weeks. Lead comes from (DAY_OF_WEEK + 5) % 7, so Sunday
    // (1) gives 6 and Monday (2) gives 0. A month starting on Sunday with 31 days needs (6 + 31 +
    // 6) / 7 = 6 rows, and one starting on Monday with 28 days needs 34 / 7 = 4.
    val rows = (lead + daysInMonth + 6) / 7
    // 选中日所在的视图月份（与当前网格一致时才高亮选中）。
    val selectedYear = anchor.get(Calendar.YEAR)
    val selectedMonthNo = anchor.get(Calendar.MONTH)
    val selectedDay = anchor.get(Calendar.DAY_OF_MONTH)
    // Year and month must both match, so the same month number in another year is not highlighted.
    val sameMonthAsSelected = monthYear == selectedYear && monthNo == selectedMonthNo
    // 选中日位置（周一起始的列 / 行），供 pill 定位。
    val selIdx = lead + selectedDay - 1
    // The cell index counts the leading blanks: lead 2 and day 15 give index 16, which is column
    // 2, row 2. Outside the selected month both values are 0, and the pill is not drawn.
    val selCol = if (sameMonthAsSelected) (selIdx % 7) else 0
    val selRow = if (sameMonthAsSelected) (selIdx / 7) else 0

    // 按实际测量的格宽定位 pill。
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // 格高 36dp；pill 30dp 居中于格。
        val cellH = 36.dp
        val pillSize = 30.dp
        // Cell width is a seventh of the measured width, matching the seven weight(1f) cells per
        // row, and is converted to pixels for the offset.
        val cellWPx = with(LocalDensity.current) { (maxWidth / 7f).toPx() }
        val cellHPx = with(LocalDensity.current) { cellH.toPx() }
        val pillPx = with(LocalDensity.current) { pillSize.toPx() }
        // The pill position is held in pixels and kept across recompositions, so a change of
        // selected day animates from the old cell instead of jumping.
        val pillTx = remember { Animatable(0f) }
        val pillTy = remember { Animatable(0f) }
        // Stays false until the first position has been snapped, so the pill is never drawn at the
        // origin before it is placed.
        var pillVisible by remember { mutableStateOf(false) }
        if (sameMonthAsSelected) {
            // Gives the top-left corner of the circle centred in its cell. For example, with 100px
            // cells and a 75px pill, column 2 gives 200 + 12.5 = 212.5.
            val toX = selCol * cellWPx + (cellWPx - pillPx) / 2f
            val toY = selRow * cellHPx + (cellHPx - pillPx) / 2f
            // Restarts whenever the target moves, including when the measured width changes. Both
            // axes animate in parallel, and coroutineScope waits for both to finish.
            LaunchedEffect(toX, toY) {
                // Once the pill is visible, later moves animate with the default spring.
                if (pillVisible) {
                    coroutineScope {
                        launch { pillTx.animateTo(toX) }
                        launch { pillTy.animateTo(toY) }
                    }
                } else {
                    // 首次进入：就地显现。
                    pillTx.snapTo(toX)
                    pillTy.snapTo(toY)
                    pillVisible = true
                }
            }
        }

        Box(Modifier.fillMaxWidth()) {
            // 【实心 pill】相对网格定位。
            if (sameMonthAsSelected && pillVisible) {
                Box(
                    modifier =
                        Modifier
                            .offset { IntOffset(pillTx.value.roundToInt(), pillTy.value.roundToInt()) }
                            .size(pillSize)
                            .background(e.ink0, CircleShape),
                )
            }
            Column {
                for (r in 0 until rows) {
                    Row(Modifier.height(cellH), verticalAlignment = Alignment.Top) {
                        for (c in 0 until 7) {
                            // Maps a cell to a day: row 0 at column lead gives 1. Cells before
                            // lead or past daysInMonth fall outside 1..daysInMonth and become
                            // spacers.
                            val dayNum = r * 7 + c - lead + 1
                            if (dayNum in 1..daysInMonth) {
                                val isSel = sameMonthAsSelected && dayNum == selectedDay
                                // Compared against the viewed month, so today is tinted only when
                                // the grid shows the real current month.
                                val isToday =
                                    monthYear == today.get(Calendar.YEAR) &&
                                        monthNo == today.get(Calendar.MONTH) &&
                                        dayNum == today.get(Calendar.DAY_OF_MONTH)
                                // The click handler starts from the anchor's timestamp, so the
                                // time of day is carried over, then sets the year, month and day
                                // of this cell before passing the milliseconds to onSelect.
                                DayCell(
                                    day = dayNum,
                                    selected = isSel,
                                    today = isToday,
                                    onClick = {
                                        val picked = Calendar.getInstance()
                                        picked.timeInMillis = anchor.timeInMillis
                                        picked.set(Calendar.YEAR, monthYear)
                                        picked.set(Calendar.MONTH, monthNo)
                                        picked.set(Calendar.DAY_OF_MONTH, dayNum)
                                        onSelect(picked.timeInMillis)
                                    },
                                    modifier = Modifier.weight(1f),
                                )
                            } else {
                                // The spacer keeps its weight, so each day stays in its weekday
                                // column.
                                Spacer(Modifier.weight(1f))
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one tappable day number that fills its cell's height. It draws no background and relies on
 * MonthGrid's pill behind it to mark the selected day.
 */
@Composable
private fun DayCell(
    day: Int,
    selected: Boolean,
    today: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val e = localDaymark.current
    val tick = rememberTick()
    // Selected text uses paper1 so it reads on the ink0 circle, and today's date uses accent. When
    // a day is both, selected wins.
    val textCol = if (selected) e.paper1 else if (today) e.accent else e.ink0
    // 数字色渐变：选中时 120ms，其余 240ms。
    val textColor = animateColorAsState(textCol, tween(if (selected) 120 else 240), label = "dayTone")
    // The interaction source is remembered per cell and drives the 0.9 press scale from pressable.
    val press = remember { MutableInteractionSource() }
    Box(
        modifier =
            modifier
                .fillMaxHeight()
                .pressable(press, 0.9f) {
                    tick()
                    onClick()
                },
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = day.toString(),
            color = textColor.value,
            fontSize = 12.5.sp,
            fontWeight = if (selected || today) FontWeight.Medium else FontWeight.Normal,
        )
    }
}

// 月标题：相对所选日偏移后的 "YYYY年M月"。
private fun monthTitle(
    anchor: Calendar,
    offsetMonths: Int,
): String {
    // Uses the same anchor-plus-offset steps as MonthGrid's month, so the title always names the
    // month the grid shows.
    val c = Calendar.getInstance()
    c.timeInMillis = anchor.timeInMillis
    c.set(Calendar.DAY_OF_MONTH, 1)
    c.add(Calendar.MONTH, offsetMonths)
    // Calendar.MONTH is zero-based, so 1 is added for display.
    return "${c.get(Calendar.YEAR)}年${c.get(Calendar.MONTH) + 1}月"
}

// 月历顶部的上月 / 下月小箭头：13dp 语义 icon、ink2 色、点按触觉。
@Composable
private fun CalendarArrow(
    icon: ImageVector,
    description: String,
    onClick: () -> Unit,
) {
    val e = localDaymark.current
    val tick = rememberTick()
    // A 28dp tap target surrounds the 13dp icon.
    Box(
        modifier =
            Modifier
                .size(28.dp)
                .pressable(remember { MutableInteractionSource() }, 0.9f) {
                    tick()
                    onClick()
                },
        contentAlignment = Alignment.Center,
    ) {
        // The description becomes the icon's content description for accessibility services.
        Icon(icon, description, Modifier.size(13.dp), e.ink2)
    }
}
