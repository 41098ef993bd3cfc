package plan.jiyiho.cn.daymark.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected as selectedSemantics
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import plan.jiyiho.cn.daymark.ui.pressHaptic
import plan.jiyiho.cn.daymark.ui.rememberTick
import plan.jiyiho.cn.daymark.ui.theme.LocalDaymark

private val NavItemWidth = 64.dp
private val NavHeight = 54.dp

/**
 * 底部浮动导航：毛玻璃色的胶囊里排着 [Tab] 的四项，选中项垫一块滑动的底。
 * [unread] 大于 0 时在「我的」上挂未读角标（私信入口在那一页），超过 99 显示 99+。
 * 点按已选中的项同样回调 [onSelect]，由调用方决定是否忽略。
 */
@Composable
fun BottomNav(
    tab: Tab,
    onSelect: (Tab) -> Unit,
    unread: Int,
    modifier: Modifier = Modifier,
) {
    val c = LocalDaymark.current
    val tick = rememberTick()
    val shape = RoundedCornerShape(percent = 50)
    val lensX by animateDpAsState(
        NavItemWidth * tab.ordinal,
        spring(dampingRatio = 0.86f, stiffness = 600f),
        label = "navLens",
    )
    Box(
        modifier
            .shadow(14.dp, shape, ambientColor = c.scrim, spotColor = c.scrim)
            .clip(shape)
            .background(c.navGlass, shape)
            .border(1.dp, c.line, shape)
            .padding(5.dp),
    ) {
        Box(
            Modifier
                .offset(x = lensX)
                .width(NavItemWidth)
                .height(NavHeight - 10.dp)
                .background(c.paper2, shape),
        )
        Row {
            Tab.entries.forEach { item ->
                val on = item == tab
                val ink by animateColorAsState(if (on) c.ink0 else c.ink2, tween(160), label = "navInk")
                val src = remember(item) { MutableInteractionSource() }
                pressHaptic(src)
                Column(
                    Modifier
                        .width(NavItemWidth)
                        .height(NavHeight - 10.dp)
                        .semantics {
                            role = Role.Tab
                            selectedSemantics = on
                            contentDescription = item.label
                        }
                        .pressable(src, 0.92f) {
                            tick()
                            onSelect(item)
                        },
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center,
                ) {
                    Box {
                        Icon(item.icon, null, Modifier.size(20.dp), tint = ink)
                        if (item == Tab.SETTINGS && unread > 0) {
                            UnreadBadge(unread, Modifier.align(Alignment.TopEnd).offset(x = 10.dp, y = (-5).dp))
                        }
                    }
                    Spacer(Modifier.height(2.dp))
                    Text(item.label, color = ink, fontSize = 10.sp, letterSpacing = 0.6.sp, maxLines = 1)
                }
            }
        }
    }
}

/** Accent pill with the count, capped at 99+. */
@Composable
private fun UnreadBadge(count: Int, modifier: Modifier = Modifier) {
    val c = LocalDaymark.current
    Box(
        modifier
            .height(15.dp)
            .widthIn(min = 15.dp)
            .clip(CircleShape)
            .background(c.accent, CircleShape)
            .padding(horizontal = 4.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            if (count > 99) "99+" else count.toString(),
            color = c.accentInk,
            fontSize = 9.sp,
            lineHeight = 9.sp,
            maxLines = 1,
        )
    }
}
