/*
 * Two page frames drawn on the theme's paper colour: a pinned header and a settings page shell. In
 * the header, the line below it fades in once the caller's scroll state leaves zero. The settings
 * shell stacks a back button and title row, a line, and a body that keeps its own scroll state.
 */
package plan.jiyiho.cn.daymark.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import plan.jiyiho.cn.daymark.ui.icons.DaymarkIcons
import plan.jiyiho.cn.daymark.ui.theme.DaymarkFonts
import plan.jiyiho.cn.daymark.ui.theme.LocalDaymark
import plan.jiyiho.cn.daymark.ui.theme.easeOut

/**
 * 页面顶部的固定标题区：纸色底，内容由 [actions] 自上而下排。
 * 下方的列表一离开顶部（[scrollState] 大于 0），底边就淡入一条分隔线。
 */
@Composable
fun PinnedHeader(
    scrollState: ScrollState,
    modifier: Modifier = Modifier,
    actions: @Composable ColumnScope.() -> Unit,
) {
    val c = LocalDaymark.current
    // derivedStateOf: the header recomposes when the flag flips, not on every scrolled pixel.
    val scrolled by remember(scrollState) { derivedStateOf { scrollState.value > 0 } }
    // Animates from 0 to 1 over 180 ms when scrolling starts, and back when the list returns to
    // the top. An interrupted change retargets from the current alpha.
    val lineAlpha by animateFloatAsState(if (scrolled) 1f else 0f, tween(180, easing = easeOut), label = "headerLine")
    Column(modifier.fillMaxWidth().background(c.paper0)) {
        Column(
            Modifier.fillMaxWidth().padding(start = 20.dp, top = 14.dp, end = 20.dp, bottom = 12.dp),
            content = actions,
        )
        // The line is composed in both states and only its alpha changes, so the header keeps the
        // same height whether or not the list is scrolled.
        Hairline(Modifier.alpha(lineAlpha))
    }
}

/**
 * 设置类子页面的骨架：返回按钮 + 标题，一条分隔线，下面是可纵向滚动、左右留边的正文。
 */
@Composable
fun SettingsScaffold(
    title: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    val c = LocalDaymark.current
    Column(modifier.fillMaxSize().background(c.paper0)) {
        Row(
            Modifier.fillMaxWidth().padding(start = 16.dp, top = 10.dp, end = 20.dp, bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CircleIconButton(DaymarkIcons.back, "返回", onBack)
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the title only the width left after the button and spacer, so a
            // long title ends in an ellipsis instead of widening the row.
            Text(
                title,
                modifier = Modifier.weight(1f),
                color = c.ink0,
                fontSize = 18.sp,
                fontFamily = DaymarkFonts.display,
                letterSpacing = 1.5.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Hairline()
        // weight(1f) gives the body whatever height is left below the title row and line.
        // Scrolling comes before padding, so the side margins scroll with the content.
        Column(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp),
        ) {
            content()
            // The fixed 40 dp gap after the caller's content lets the last item scroll clear of
            // the bottom edge.
            Spacer(Modifier.height(40.dp))
        }
    }
}
