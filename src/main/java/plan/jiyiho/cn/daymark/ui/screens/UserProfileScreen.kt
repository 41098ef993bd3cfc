/*
 * Renders one user's profile page from a ProfileState that the caller owns and updates. The screen
 * never fetches anything itself: it asks for data through callbacks (onLoad on entry,
 * onLoadWorks(false) the first time the works tab needs data, onLoadMore and onLoadWorks(true) for
 * later pages) and redraws from whatever state comes back. UserProfileScreen chooses between an
 * error, a loading note and the content. ProfileHead draws identity, counts, status note and the
 * action row. ProfileCount, ProfilePostRow and ProfileWorkRow each draw a single item.
 */
package plan.jiyiho.cn.daymark.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import plan.jiyiho.cn.daymark.domain.AccountUser
import plan.jiyiho.cn.daymark.domain.CirclePost
import plan.jiyiho.cn.daymark.domain.Gender
import plan.jiyiho.cn.daymark.domain.MarketTemplate
import plan.jiyiho.cn.daymark.ui.ProfileState
import plan.jiyiho.cn.daymark.ui.RelationKind
import plan.jiyiho.cn.daymark.ui.components.AccountBadges
import plan.jiyiho.cn.daymark.ui.components.Avatar
import plan.jiyiho.cn.daymark.ui.components.CircleIconButton
import plan.jiyiho.cn.daymark.ui.components.EmptyState
import plan.jiyiho.cn.daymark.ui.components.FollowPill
import plan.jiyiho.cn.daymark.ui.components.GenderMark
import plan.jiyiho.cn.daymark.ui.components.GhostButton
import plan.jiyiho.cn.daymark.ui.components.Hairline
import plan.jiyiho.cn.daymark.ui.components.Segmented
import plan.jiyiho.cn.daymark.ui.components.feedCardLine
import plan.jiyiho.cn.daymark.ui.components.hasBadge
import plan.jiyiho.cn.daymark.ui.components.memberInk
import plan.jiyiho.cn.daymark.ui.components.pressable
import plan.jiyiho.cn.daymark.ui.icons.DaymarkIcons
import plan.jiyiho.cn.daymark.ui.rememberNow
import plan.jiyiho.cn.daymark.ui.theme.DaymarkFonts
import plan.jiyiho.cn.daymark.ui.theme.LocalDaymark

/**
 * A user's page: who they are (badges, official / locked / blocked states), their counts, follow
 * and message, and two tabs — their posts and their market templates — each paging on with 加载更多.
 * The following and followers counts open the lists, which the server gives for one's own account.
 * [onMessage] is null while no chat is there to open.
 */
@Composable
fun UserProfileScreen(
    userId: Long,
    me: AccountUser?,
    state: ProfileState?,
    onBack: () -> Unit,
    onLoad: () -> Unit,
    onLoadMore: () -> Unit,
    onLoadWorks: (more: Boolean) -> Unit,
    onToggleFollow: (AccountUser) -> Unit,
    onMessage: ((AccountUser) -> Unit)?,
    onOpenRelations: (RelationKind) -> Unit,
    onOpenPost: (Long) -> Unit,
    onOpenWork: (Long) -> Unit,
    onOpenAccount: () -> Unit,
    onReport: (AccountUser) -> Unit,
    onBlock: (AccountUser) -> Unit,
    onUnblock: (AccountUser) -> Unit,
    blocked: Boolean,
    modifier: Modifier = Modifier,
) {
    val c = LocalDaymark.current
    val now = rememberNow()
    // Held with rememberSaveable, so the selected tab survives activity recreation and saved-state
    // restore, not just recomposition.
    var tab by rememberSaveable { mutableStateOf(ProfileTabs.POSTS) }
    // Keyed on userId, so opening another user's page from this one loads again, while ordinary
    // recompositions never call onLoad twice.
    LaunchedEffect(userId) { onLoad() }
    // Works load lazily, only once their tab is selected. A null state counts as not loaded.
    // Because the effect is keyed on tab, returning to the works tab re-runs it, and the
    // worksLoaded check is what stops a second first-page fetch.
    LaunchedEffect(userId, tab) { if (tab == ProfileTabs.WORKS && state?.worksLoaded != true) onLoadWorks(false) }
    val user = state?.user
    // A signed-out viewer (me == null) is never treated as the owner.
    val mine = me != null && me.id == userId
    Column(modifier.fillMaxSize().background(c.paper0)) {
        Row(
            Modifier.fillMaxWidth().padding(start = 14.dp, end = 16.dp, top = 6.dp, bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CircleIconButton(DaymarkIcons.back, "返回", onBack)
            Spacer(Modifier.width(10.dp))
            Text(if (mine) "我的主页" else "主页", color = c.ink0, fontSize = 20.sp, fontFamily = DaymarkFonts.display, modifier = Modifier.weight(1f))
        }
        Hairline()
        when {
            // The error replaces the page only while no user has loaded yet. Once a user is shown,
            // a later error leaves the page in place. Retry simply calls onLoad again.
            user == null && state?.error != null -> EmptyState(state.error, actionLabel = "重试", onAction = onLoad)
            user == null -> EmptyState("正在打开主页…")
            else -> Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 20.dp)) {
                ProfileHead(user, mine, me, blocked, onToggleFollow, onMessage, onOpenRelations, onOpenAccount, onReport, onBlock, onUnblock)
                Segmented(
                    options = listOf(ProfileTabs.POSTS to "动态 ${user.postCount}", ProfileTabs.WORKS to "作品 ${user.templateCount}"),
                    selected = tab,
                    onSelect = { tab = it },
                    modifier = Modifier.fillMaxWidth().padding(top = 18.dp, bottom = 12.dp),
                    height = 34.dp,
                )
                if (tab == ProfileTabs.POSTS) {
                    val posts = state.posts
                    // The empty note waits until loading ends, so the first fetch doesn't briefly
                    // show 还没有动态.
                    if (posts.isEmpty() && !state.loading) Text("还没有动态", color = c.ink3, fontSize = 12.sp, modifier = Modifier.padding(vertical = 16.dp))
                    // key(post.id) ties each row's remembered interaction source to its post, so
                    // rows that shift when a page is appended keep their own state.
                    posts.forEach { post -> key(post.id) { ProfilePostRow(post, now) { onOpenPost(post.id) } } }
                    // nextBefore acts as the paging cursor: 0 or less means no further page, so
                    // nextBefore = 0 hides the button. The button is also hidden while the list is
                    // empty.
                    if (state.nextBefore > 0L && posts.isNotEmpty()) {
                        GhostButton("加载更多", onLoadMore, loading = state.loadingMore, modifier = Modifier.align(Alignment.CenterHorizontally).padding(top = 8.dp))
                    }
                } else {
                    // The works error is drawn above rows that are already loaded, so a failed
                    // 加载更多 keeps the earlier works visible.
                    state.worksError?.let { Text(it, color = c.ink2, fontSize = 12.sp, modifier = Modifier.padding(vertical = 8.dp)) }
                    // The empty note only shows after worksLoaded, so it doesn't appear during the
                    // first works fetch.
                    if (state.works.isEmpty() && state.worksLoaded) Text("还没有作品", color = c.ink3, fontSize = 12.sp, modifier = Modifier.padding(vertical = 16.dp))
                    state.works.forEach { work -> key(work.id) { ProfileWorkRow(work) { onOpenWork(work.id) } } }
                    // worksMore alone decides the button. The true argument asks for the next
                    // page, whereas the effect above asks for the first.
                    if (state.worksMore) {
                        GhostButton("加载更多", { onLoadWorks(true) }, loading = state.worksLoading, modifier = Modifier.align(Alignment.CenterHorizontally).padding(top = 8.dp))
                    }
                }
                Spacer(Modifier.height(40.dp))
            }
        }
    }
}

@Composable
private fun ProfileHead(
    user: AccountUser,
    mine: Boolean,
    me: AccountUser?,
    blocked: Boolean,
    onToggleFollow: (AccountUser) -> Unit,
    onMessage: ((AccountUser) -> Unit)?,
    onOpenRelations: (RelationKind) -> Unit,
    onOpenAccount: () -> Unit,
    onReport: (AccountUser) -> Unit,
    onBlock: (AccountUser) -> Unit,
    onUnblock: (AccountUser) -> Unit,
) {
    val c = LocalDaymark.current
    Row(Modifier.fillMaxWidth().padding(top = 18.dp), verticalAlignment = Alignment.CenterVertically) {
        Avatar(user.avatar, user.username, 64.dp, official = user.official)
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(user.username, color = memberInk(user), fontSize = 19.sp, fontWeight = FontWeight.Medium, fontFamily = DaymarkFonts.display, maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (user.gender != Gender.NONE) {
                    Spacer(Modifier.width(5.dp))
                    GenderMark(user.gender, size = 14.dp)
                }
                if (user.hasBadge) {
                    Spacer(Modifier.width(6.dp))
                    AccountBadges(user, 15.sp)
                }
            }
            // For example, uid 1024 with creatorLevel 3 gives "ID 1024 · 创作者 Lv.3". With level 0
            // the takeIf yields null, listOfNotNull drops it, and the line is just "ID 1024".
            Text(
                listOfNotNull("ID ${user.uid}", user.creatorLevel.takeIf { it > 0 }?.let { "创作者 Lv.$it" }).joinToString(" · "),
                color = c.ink2, fontSize = 11.sp, fontFamily = DaymarkFonts.mono, modifier = Modifier.padding(top = 4.dp),
            )
        }
    }
    // The lists come from the server for one's own account only.
    Row(Modifier.fillMaxWidth().padding(top = 16.dp), horizontalArrangement = Arrangement.spacedBy(20.dp)) {
        // The post count never takes a click handler. The two relation counts get one only on
        // one's own page, and otherwise pass null, which leaves the count inert.
        ProfileCount("动态", user.postCount, null)
        ProfileCount("关注", user.followingCount, if (mine) ({ onOpenRelations(RelationKind.FOLLOWING) }) else null)
        ProfileCount("粉丝", user.followerCount, if (mine) ({ onOpenRelations(RelationKind.FOLLOWERS) }) else null)
    }
    // The first match wins: a locked account outranks "blocked me", which outranks the viewer's
    // own block. The viewer's block counts if either the blocked flag or user.blockedByMe is set.
    val note = when {
        user.locked -> "这个账号已被冻结"
        user.blockedMe -> "Ta 已把你拉黑"
        blocked || user.blockedByMe -> "你已拉黑 Ta"
        else -> null
    }
    note?.let { Text(it, color = c.ink2, fontSize = 12.sp, modifier = Modifier.padding(top = 12.dp)) }
    // One's own page shows no follow, message, report or block controls.
    if (!mine) {
        Row(Modifier.fillMaxWidth().padding(top = 14.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Follow is hidden when the account is locked, when blocked is true, or when the user
            // has blocked the viewer.
            if (!user.locked && !blocked && !user.blockedMe) {
                // A signed-out tap opens the account screen instead of toggling the follow.
                FollowPill(user.following) { if (me == null) onOpenAccount() else onToggleFollow(user) }
            }
            // A null onMessage hides the button entirely. Unlike follow, it does not depend on
            // user.locked.
            if (onMessage != null && !blocked && !user.blockedMe) {
                GhostButton("私信", { if (me == null) onOpenAccount() else onMessage(user) }, height = 32.dp)
            }
            Spacer(Modifier.weight(1f))
            // Official accounts are never reported or blocked.
            if (me != null && !user.official) {
                // Report and block appear only to a signed-in viewer.
                GhostButton("举报", { onReport(user) }, height = 32.dp)
                // Both the label and the action follow the blocked parameter, so one button
                // switches between blocking and unblocking.
                GhostButton(if (blocked) "取消拉黑" else "拉黑", { if (blocked) onUnblock(user) else onBlock(user) }, height = 32.dp)
            }
        }
    }
}

@Composable
private fun ProfileCount(label: String, count: Int, onClick: (() -> Unit)?) {
    val c = LocalDaymark.current
    // Without onClick the modifier chain gets no pressable step, so the count is plain text.
    Column(
        Modifier.clip(RoundedCornerShape(10.dp))
            .then(if (onClick != null) Modifier.pressable(remember { MutableInteractionSource() }, onClick = onClick) else Modifier)
            .padding(vertical = 4.dp, horizontal = 2.dp),
    ) {
        Text(count.toString(), color = c.ink0, fontSize = 17.sp, fontFamily = DaymarkFonts.mono)
        Text(label, color = c.ink2, fontSize = 11.sp)
    }
}

@Composable
private fun ProfilePostRow(post: CirclePost, now: Long, onClick: () -> Unit) {
    val c = LocalDaymark.current
    Column(
        Modifier.fillMaxWidth().padding(bottom = 10.dp).clip(RoundedCornerShape(16.dp)).background(c.paper1)
            .border(1.dp, feedCardLine(), RoundedCornerShape(16.dp))
            .pressable(remember { MutableInteractionSource() }, pressedScale = 0.99f, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
    ) {
        // A blank title draws nothing, leaving the body as the first line.
        if (post.title.isNotBlank()) Text(post.title, color = c.ink0, fontSize = 15.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // When the body is blank, the preview falls back to the text of the first block whose
        // carriesText is true. If there is no such block, orEmpty() gives "" and the preview is
        // skipped.
        val text = post.body.ifBlank { post.blocks.firstOrNull { it.carriesText }?.text.orEmpty() }
        if (text.isNotBlank()) Text(text, color = c.ink1, fontSize = 13.5.sp, maxLines = 3, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 2.dp))
        // Blank parts are filtered out before joining. For example, if relative gives "" for a
        // post with 3 likes and 1 comment, the line reads "赞 3 · 评论 1".
        Text(
            listOf(relative(post.createdAt, now), "赞 ${post.likeCount}", "评论 ${post.commentCount}").filter(String::isNotBlank).joinToString(" · "),
            color = c.ink3, fontSize = 10.5.sp, modifier = Modifier.padding(top = 6.dp),
        )
    }
}

@Composable
private fun ProfileWorkRow(work: MarketTemplate, onClick: () -> Unit) {
    val c = LocalDaymark.current
    Row(
        Modifier.fillMaxWidth().padding(bottom = 8.dp).clip(RoundedCornerShape(14.dp)).background(c.paper1)
            .border(1.dp, feedCardLine(), RoundedCornerShape(14.dp))
            .pressable(remember { MutableInteractionSource() }, pressedScale = 0.99f, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The title takes the remaining width with weight(1f), so a long title ellipsizes while
        // the usage count keeps its full width.
        Text(work.title, color = c.ink0, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
        Box { Text("${work.uses} 人在用", color = c.ink3, fontSize = 10.5.sp) }
    }
}
