/*
 * Renders the private-message screen: a header with a back button, two fixed entry rows for
 * interaction messages and system notices, and the conversation list below. It reloads
 * conversations through onRefresh each time the screen resumes while someone is signed in. The
 * list is sorted locally, so the caller's order doesn't matter. ConversationRow draws one
 * conversation with its marks, time and unread badge.
 */
package plan.jiyiho.cn.daymark.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LifecycleResumeEffect
import plan.jiyiho.cn.daymark.domain.AccountUser
import plan.jiyiho.cn.daymark.domain.Conversation
import plan.jiyiho.cn.daymark.domain.InteractionSummary
import plan.jiyiho.cn.daymark.domain.NoticeSummary
import plan.jiyiho.cn.daymark.ui.components.Avatar
import plan.jiyiho.cn.daymark.ui.components.CircleIconButton
import plan.jiyiho.cn.daymark.ui.components.EmptyState
import plan.jiyiho.cn.daymark.ui.components.Hairline
import plan.jiyiho.cn.daymark.ui.components.chatStamp
import plan.jiyiho.cn.daymark.ui.components.pressable
import plan.jiyiho.cn.daymark.ui.emoji.EmojiText
import plan.jiyiho.cn.daymark.ui.icons.DaymarkIcons
import plan.jiyiho.cn.daymark.ui.rememberNow
import plan.jiyiho.cn.daymark.ui.theme.DaymarkFonts
import plan.jiyiho.cn.daymark.ui.theme.LocalDaymark

/**
 * 私信：互动消息与系统通知两个入口，下面是会话列表（置顶在前，其余最新在前）。
 * 每次回到前台都重新拉一次会话。
 */
@Composable
fun MessagesScreen(
    me: AccountUser?,
    conversations: List<Conversation>,
    loading: Boolean,
    error: String?,
    noticeSummary: NoticeSummary,
    interactionSummary: InteractionSummary,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    onOpenChat: (AccountUser) -> Unit,
    onOpenNotices: () -> Unit,
    onOpenInteractions: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = LocalDaymark.current
    val now = rememberNow()
    // Keyed on the user id, so it fires on every resume and again when the account changes; when
    // signed out, nothing is fetched.
    LifecycleResumeEffect(me?.id) {
        if (me != null) onRefresh()
        // LifecycleResumeEffect requires a pause-or-dispose block; there is nothing to undo here,
        // so it is empty.
        onPauseOrDispose { }
    }
    // Pinned chats come first (true sorts above false when descending), then newest last message
    // first. For example, a pinned chat from last week stays above an unpinned one from a minute
    // ago. The sort reruns only when the list instance changes.
    val sorted = remember(conversations) {
        conversations.sortedWith(compareByDescending<Conversation> { it.pinned }.thenByDescending { it.last.createdAt })
    }
    Column(modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().padding(start = 14.dp, top = 6.dp, end = 20.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CircleIconButton(DaymarkIcons.back, "返回", onBack)
            Spacer(Modifier.width(8.dp))
            Text("私信", Modifier.weight(1f), color = colors.ink0, fontSize = 20.sp, fontFamily = DaymarkFonts.display, letterSpacing = 2.sp)
        }
        Hairline(Modifier.padding(top = 10.dp))
        // Signed out, the screen stops after the header and shows only the login hint.
        if (me == null) {
            EmptyState("登录后才有私信", "在「我的」里登录账号")
            return@Column
        }
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(start = 20.dp, top = 14.dp, end = 20.dp, bottom = 40.dp)) {
            // The two entry rows form the first item, so they stay at the top above any state of
            // the list below.
            item(key = "entries") {
                SettingsGroup {
                    SettingRow(EntryRow(DaymarkIcons.heart, "互动消息", interactionSummary.lastText, interactionSummary.unread, onOpenInteractions))
                    Hairline(Modifier.padding(start = 58.dp))
                    SettingRow(EntryRow(DaymarkIcons.Notice, "系统通知", noticeSummary.lastTitle, noticeSummary.unread, onOpenNotices))
                }
                Spacer(Modifier.height(14.dp))
            }
            when {
                // The error view appears only when there is nothing to show; with conversations
                // already loaded, an error leaves the list in place.
                sorted.isEmpty() && error != null -> item(key = "error") { EmptyState("没读到", error, actionLabel = "重试", onAction = onRefresh) }
                // An empty list while loading falls through to the items branch with zero items,
                // so only the entry rows show until the data arrives.
                sorted.isEmpty() && !loading -> item(key = "empty") { EmptyState("还没有私信", "在别人的主页点「私信」聊起来") }
                else -> items(sorted.size, key = { sorted[it].user.id }) { index -> MessagesItem(index, sorted, now, onOpenChat) }
            }
        }
    }
}

/** One conversation: avatar, name, last message, time, unread count and the mute / pin marks. */
@Composable
internal fun ConversationRow(conversation: Conversation, now: Long, onClick: () -> Unit) {
    val colors = LocalDaymark.current
    // Remembered per row, so the press state survives recomposition of this row.
    val src = remember { MutableInteractionSource() }
    val user = conversation.user
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(if (conversation.pinned) colors.paper1 else colors.paper0)
            .pressable(src, 0.98f, onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Avatar(user.avatar, user.username, 44.dp, official = user.official)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // With fill false, the name takes only the width it needs and shrinks with an
                // ellipsis when space runs out.
                Text(
                    user.username, Modifier.weight(1f, fill = false),
                    color = colors.ink0, fontSize = 14.5.sp, fontWeight = FontWeight.Medium,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                if (conversation.pinned) {
                    Spacer(Modifier.width(5.dp))
                    Icon(DaymarkIcons.pin, "置顶", Modifier.size(12.dp), tint = colors.ink3)
                }
                if (conversation.muted) {
                    Spacer(Modifier.width(5.dp))
                    Icon(DaymarkIcons.BellOff, "免打扰", Modifier.size(12.dp), tint = colors.ink3)
                }
                // This flexible spacer pushes the timestamp to the right edge whatever the name
                // width.
                Spacer(Modifier.weight(1f))
                Text(chatStamp(conversation.last.createdAt, now), color = colors.ink3, fontSize = 10.5.sp, maxLines = 1)
            }
            Spacer(Modifier.height(4.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                EmojiText(
                    if (conversation.cleared) "" else conversation.last.preview,
                    Modifier.weight(1f),
                    color = colors.ink2, fontSize = 12.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                // The badge appears only when the unread count is above zero.
                if (conversation.unread > 0) {
                    Spacer(Modifier.width(8.dp))
                    // A muted chat only shows that something is new, not how much.
                    Text(
                        if (conversation.muted) "·" else if (conversation.unread > 99) "99+" else conversation.unread.toString(),
                        Modifier.clip(RoundedCornerShape(50)).background(if (conversation.muted) colors.ink3 else colors.accent)
                            .padding(horizontal = 6.dp, vertical = 1.dp),
                        color = colors.accentInk, fontSize = 10.sp,
                    )
                }
            }
        }
    }
}
