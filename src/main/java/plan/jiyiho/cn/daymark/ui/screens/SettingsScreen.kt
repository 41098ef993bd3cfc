package plan.jiyiho.cn.daymark.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Calendar
import plan.jiyiho.cn.daymark.domain.AccountUser
import plan.jiyiho.cn.daymark.domain.Membership
import plan.jiyiho.cn.daymark.ui.components.Avatar
import plan.jiyiho.cn.daymark.ui.components.Hairline
import plan.jiyiho.cn.daymark.ui.components.PinnedHeader
import plan.jiyiho.cn.daymark.ui.components.pressable
import plan.jiyiho.cn.daymark.ui.icons.DaymarkIcons
import plan.jiyiho.cn.daymark.ui.theme.DaymarkFonts
import plan.jiyiho.cn.daymark.ui.theme.LocalDaymark

/**
 * 我的：账号卡（登录与否、会员标记），下面是通往账号、私信、会员、活动、迹点和偏好设置的入口。
 * 私信和活动的页面随各自的部分到来：回调为 null 时不显示那一行。
 */
@Composable
fun SettingsScreen(
    account: AccountUser?,
    membership: Membership,
    membershipLoading: Boolean,
    unreadTotal: Int,
    onLoadMembership: () -> Unit,
    onOpenAccount: () -> Unit,
    onOpenMembership: () -> Unit,
    onOpenPreferences: () -> Unit,
    modifier: Modifier = Modifier,
    onOpenMessages: (() -> Unit)? = null,
    onOpenActivity: (() -> Unit)? = null,
    onOpenMarkPoint: (() -> Unit)? = null,
) {
    val dm = LocalDaymark.current
    val scroll = rememberScrollState()
    // The badge needs the server's membership state; it is read again when the account changes.
    LaunchedEffect(account?.id) { if (account != null) onLoadMembership() }
    val look = memberLook(account, membership, membershipLoading)
    Column(modifier.fillMaxSize()) {
        PinnedHeader(scroll) {
            Text("我的", color = dm.ink0, fontSize = 25.sp, lineHeight = 27.sp, fontFamily = DaymarkFonts.display, letterSpacing = 2.5.sp)
        }
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(scroll)
                .padding(start = 20.dp, top = 14.dp, end = 20.dp, bottom = 128.dp),
        ) {
            AccountCard(account, look, membership, onOpenAccount)
            Spacer(Modifier.height(18.dp))
            SettingsGroup {
                val plain = SettingIconTone.Plain
                val rows = listOfNotNull(
                    EntryRow(DaymarkIcons.person, "账号与资料", if (account == null) "登录 / 注册" else account.username, 0, onOpenAccount) to plain,
                    onOpenMessages?.let { EntryRow(DaymarkIcons.Chat, "私信", "", unreadTotal, it) to plain },
                    EntryRow(DaymarkIcons.crown, "会员", memberValue(look, membership), 0, onOpenMembership) to
                        if (look.gold) SettingIconTone.Accent else plain,
                    onOpenActivity?.let { EntryRow(DaymarkIcons.activity, "活动", "", 0, it) to plain },
                    onOpenMarkPoint?.let { EntryRow(DaymarkIcons.MarkPoint, "迹点", "", 0, it) to plain },
                )
                rows.forEachIndexed { i, (row, tone) ->
                    if (i > 0) Hairline(Modifier.padding(start = 58.dp))
                    SettingRow(row, tone)
                }
            }
            Spacer(Modifier.height(14.dp))
            SettingsGroup {
                SettingRow(EntryRow(DaymarkIcons.Sliders, "偏好设置", "外观、提醒、小组件", 0, onOpenPreferences))
            }
        }
    }
}

/** Which badge style the account shows: member for good, until a date, paying, being read, or none. */
internal fun memberLook(account: AccountUser?, membership: Membership, loading: Boolean): MemberLook = when {
    account == null -> MemberLook.OFF
    membership.permanent -> MemberLook.PERMANENT
    membership.member -> MemberLook.UNTIL
    membership.pending != null -> MemberLook.WAITING
    loading -> MemberLook.READING
    else -> MemberLook.OFF
}

internal fun memberValue(look: MemberLook, membership: Membership): String = when (look) {
    MemberLook.PERMANENT -> "永久会员"
    MemberLook.UNTIL -> "会员至 " + Calendar.getInstance().apply { timeInMillis = membership.memberUntil }
        .let { "${it.get(Calendar.YEAR)}.${it.get(Calendar.MONTH) + 1}.${it.get(Calendar.DAY_OF_MONTH)}" }
    MemberLook.WAITING -> "订单待付款"
    MemberLook.READING -> "读取中…"
    MemberLook.OFF -> "未开通"
}

@Composable
private fun AccountCard(account: AccountUser?, look: MemberLook, membership: Membership, onOpenAccount: () -> Unit) {
    val dm = LocalDaymark.current
    val src = remember { MutableInteractionSource() }
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(dm.paper1)
            .border(1.dp, dm.line, RoundedCornerShape(16.dp))
            .pressable(src, 0.98f, onClick = onOpenAccount)
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Avatar(account?.avatar, account?.username ?: "我", 54.dp, shape = RoundedCornerShape(16.dp))
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Text(
                account?.username ?: "登录 / 注册",
                color = dm.ink0, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, maxLines = 1,
            )
            Spacer(Modifier.height(4.dp))
            Text(
                if (account == null) "登录后时刻跟着账号走，换手机也不丢" else "ID ${account.uid}",
                color = dm.ink2, fontSize = 12.sp, maxLines = 1,
            )
        }
        if (account != null) MemberBadge(look, memberValue(look, membership))
    }
}

/** The member mark: gold frame for members, dashed while an order waits, plain otherwise. */
@Composable
internal fun MemberBadge(look: MemberLook, text: String) {
    val dm = LocalDaymark.current
    val shape = RoundedCornerShape(7.dp)
    val frame = when {
        look.gold -> Modifier.background(dm.goldSoft, shape).border(1.dp, dm.goldLine, shape)
        look.dashed -> Modifier.drawBehind {
            drawRoundRect(
                dm.gold, cornerRadius = CornerRadius(7.dp.toPx()),
                style = Stroke(1.dp.toPx(), pathEffect = PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 3.dp.toPx()))),
            )
        }
        else -> Modifier.border(1.dp, dm.line, shape)
    }
    Text(
        text,
        modifier = Modifier.then(frame).padding(horizontal = 8.dp, vertical = 4.dp),
        color = if (look.gold || look.dashed) dm.gold else dm.ink2,
        fontSize = 11.sp,
        maxLines = 1,
    )
}

/** A rounded paper card holding a column of setting rows. */
@Composable
internal fun SettingsGroup(content: @Composable ColumnScope.() -> Unit) {
    val dm = LocalDaymark.current
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(dm.paper1)
            .border(1.dp, dm.line, RoundedCornerShape(14.dp)),
        content = content,
    )
}

/** One entry: icon tile, label, value on the right, an unread count and a chevron. */
@Composable
internal fun SettingRow(entry: EntryRow, tone: SettingIconTone = SettingIconTone.Plain) {
    val dm = LocalDaymark.current
    val src = remember { MutableInteractionSource() }
    Row(
        Modifier
            .fillMaxWidth()
            .pressable(src, 0.98f, onClick = entry.onClick)
            .padding(horizontal = 14.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Box(
            Modifier
                .size(32.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(if (tone == SettingIconTone.Accent) dm.goldSoft else dm.paper2),
            contentAlignment = Alignment.Center,
        ) {
            Icon(entry.icon, null, Modifier.size(17.dp), tint = if (tone == SettingIconTone.Accent) dm.gold else dm.ink1)
        }
        Text(entry.label, Modifier.weight(1f), color = dm.ink0, fontSize = 14.sp, maxLines = 1)
        if (entry.value.isNotEmpty()) Text(entry.value, color = dm.ink2, fontSize = 12.sp, maxLines = 1)
        if (entry.unread > 0) {
            Text(
                if (entry.unread > 99) "99+" else entry.unread.toString(),
                Modifier.clip(RoundedCornerShape(50)).background(dm.accent).padding(horizontal = 6.dp, vertical = 1.dp),
                color = dm.accentInk, fontSize = 10.sp,
            )
        }
        Icon(DaymarkIcons.chevronRight, null, Modifier.size(14.dp), tint = dm.ink3)
    }
}
