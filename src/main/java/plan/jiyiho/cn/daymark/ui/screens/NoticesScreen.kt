/*
 * Shows the system notice list under a top bar. It picks one of four states: error with retry,
 * loading skeleton, empty message, or the card list. Only an empty list falls back to those first
 * three states. onReload runs once when the screen enters composition, and the retry button calls
 * the same callback. One `now` value is read here and passed to every card, so all timestamps are
 * formatted against the same moment. The skeleton copies the card shape and padding so the layout
 * stays put when data arrives.
 */
package plan.jiyiho.cn.daymark.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import plan.jiyiho.cn.daymark.domain.SystemNotice
import plan.jiyiho.cn.daymark.ui.rememberNow
import plan.jiyiho.cn.daymark.ui.components.CircleIconButton
import plan.jiyiho.cn.daymark.ui.components.EmptyState
import plan.jiyiho.cn.daymark.ui.components.Hairline
import plan.jiyiho.cn.daymark.ui.components.SkeletonBlock
import plan.jiyiho.cn.daymark.ui.components.noticeStamp
import plan.jiyiho.cn.daymark.ui.emoji.EmojiText
import plan.jiyiho.cn.daymark.ui.icons.DaymarkIcons
import plan.jiyiho.cn.daymark.ui.theme.DaymarkFonts
import plan.jiyiho.cn.daymark.ui.theme.LocalDaymark

/**
 * 系统通知列表。进入即拉取（重试再拉一次）。
 */
@Composable
fun NoticesScreen(
    notices: List<SystemNotice>,
    loading: Boolean,
    error: String?,
    onBack: () -> Unit,            // 返回
    onReload: () -> Unit,
    modifier: Modifier = Modifier,
    hideBack: Boolean = false,     // 隐藏返回键
) {
    val colors = LocalDaymark.current
    val now = rememberNow()

    // With the key Unit this fires once per entry into composition and never on recomposition.
    // After that, reloads happen only through the retry action.
    LaunchedEffect(Unit) { onReload() }

    Column(modifier.fillMaxSize(), Arrangement.Top, Alignment.Start) {
        // 顶栏
        Row(
            Modifier.fillMaxWidth()
                .padding(start = if (hideBack) 20.dp else 14.dp, top = 6.dp, end = 20.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // When the back button is hidden, the row's start padding grows from 14dp to 20dp.
            // This lines the title up with the list's 20dp content padding.
            if (!hideBack) {
                CircleIconButton(DaymarkIcons.back, "返回", onBack)
                Spacer(Modifier.width(8.dp))
            }
            Text(
                "系统通知", Modifier.weight(1f),
                color = colors.ink0, fontSize = 20.sp,
                fontFamily = DaymarkFonts.display, letterSpacing = 2.sp,
            )
            // The count depends only on list size, so it still shows during a reload or after an
            // error when old notices exist.
            if (notices.isNotEmpty()) {
                Text("${notices.size} 条", color = colors.ink3, fontSize = 11.sp, maxLines = 1)
            }
        }
        Hairline(Modifier.padding(top = 10.dp))

        // Branch order matters. Error is checked before loading, so notices=[], loading=true,
        // error="x" shows the retry state. Any non-empty list wins over both flags, so stale
        // notices stay visible while reloading or after a failure.
        when {
            notices.isEmpty() && error != null ->
                EmptyState("没读到", error, actionLabel = "重试", onAction = onReload)
            notices.isEmpty() && loading -> NoticeSkeleton()
            notices.isEmpty() -> EmptyState("还没有通知")
            else -> LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 20.dp, top = 16.dp, end = 20.dp, bottom = 40.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Keying by id keeps each item's identity across reloads. Ids must be unique
                // within the list.
                items(notices, key = { it.id }) { n -> NoticeCard(n, now) }
            }
        }
    }
}

/**
 * Lays out one notice: title and stamp on a row, then the body below.
 */
@Composable
private fun NoticeCard(n: SystemNotice, now: Long) {
    val colors = LocalDaymark.current
    val shape = RoundedCornerShape(18.dp)
    // Clipping comes before the background so the paper1 fill follows the rounded shape. The
    // border uses the same shape.
    Column(
        Modifier.fillMaxWidth()
            .clip(shape).background(colors.paper1)
            .border(1.dp, colors.line, shape)
            .padding(horizontal = 16.dp, vertical = 14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The title takes the remaining width via weight, so the stamp keeps its single line
            // at the end of the row.
            Text(
                n.title, Modifier.weight(1f),
                color = colors.ink0, fontSize = 15.sp, fontWeight = FontWeight.Medium,
            )
            Spacer(Modifier.width(10.dp))
            Text(
                noticeStamp(n.createdAt, now),
                color = colors.ink3, fontSize = 10.5.sp, maxLines = 1,
            )
        }
        EmojiText(
            n.body, Modifier.padding(top = 9.dp),
            color = colors.ink1, fontSize = 13.5.sp, lineHeight = 21.sp,
        )
    }
}

/**
 * Draws three placeholder cards with the same 18dp shape, border, padding and 10dp spacing as the
 * real list. There is no paper1 fill and no bottom padding.
 */
@Composable
private fun NoticeSkeleton() {
    val colors = LocalDaymark.current
    Column(
        Modifier.fillMaxWidth().padding(start = 20.dp, top = 16.dp, end = 20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        repeat(3) {
            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp))
                    .border(1.dp, colors.line, RoundedCornerShape(18.dp))
                    .padding(horizontal = 16.dp, vertical = 14.dp),
                verticalArrangement = Arrangement.spacedBy(9.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    SkeletonBlock(Modifier.width(150.dp).height(12.dp))
                    // The weighted spacer pushes the stamp placeholder to the row end, like the
                    // weighted title does in NoticeCard.
                    Spacer(Modifier.weight(1f))
                    SkeletonBlock(Modifier.width(30.dp).height(10.dp))
                }
                // The full-width and 120dp bars stand in for a two-line body.
                SkeletonBlock(Modifier.fillMaxWidth().height(11.dp))
                SkeletonBlock(Modifier.width(120.dp).height(11.dp))
            }
        }
    }
}
