/*
 * Renders the circle feed screen: a pinned header with a publish button, a scrolling column of
 * post cards, and, on two-pane windows, a left aside with scope and topic pickers plus a right
 * rail for one post's comments. All feed and comment data arrives as parameters, and every change
 * goes back out through callbacks. The screen itself keeps only view state: the post whose
 * comments are open, a topic filter, and the caller-owned revealed-post count and scroll position.
 * The single openCommentsId value drives both layouts: the thread expands inside the card on
 * narrow windows, and on two-pane windows the card is highlighted and the thread appears in the
 * rail. Likes, publishing and opening posts send a signed-out user to the account screen instead.
 */
package plan.jiyiho.cn.daymark.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.delay
import plan.jiyiho.cn.daymark.domain.AccountUser
import plan.jiyiho.cn.daymark.domain.CircleComment
import plan.jiyiho.cn.daymark.domain.CirclePost
import plan.jiyiho.cn.daymark.ui.FeedScope
import plan.jiyiho.cn.daymark.ui.FeedState
import plan.jiyiho.cn.daymark.ui.rememberNow
import plan.jiyiho.cn.daymark.ui.rememberWindowClass
import plan.jiyiho.cn.daymark.ui.twoPane
import plan.jiyiho.cn.daymark.ui.components.EmptyState
import plan.jiyiho.cn.daymark.ui.components.FeedCardGap
import plan.jiyiho.cn.daymark.ui.components.FeedSkeleton
import plan.jiyiho.cn.daymark.ui.components.GhostButton
import plan.jiyiho.cn.daymark.ui.components.PinnedHeader
import plan.jiyiho.cn.daymark.ui.components.pressable
import plan.jiyiho.cn.daymark.ui.theme.LocalDaymark
import androidx.compose.foundation.layout.ColumnScope
import plan.jiyiho.cn.daymark.ui.WindowClass
import plan.jiyiho.cn.daymark.ui.components.InkButton
import plan.jiyiho.cn.daymark.ui.components.Segmented
import plan.jiyiho.cn.daymark.ui.icons.DaymarkIcons
import plan.jiyiho.cn.daymark.ui.theme.DaymarkColors
import plan.jiyiho.cn.daymark.ui.theme.DaymarkFonts
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.text.font.FontWeight
import plan.jiyiho.cn.daymark.domain.Author
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.ui.text.style.TextOverflow
import plan.jiyiho.cn.daymark.domain.TimingCalculator
import plan.jiyiho.cn.daymark.ui.rememberSoftTick
import plan.jiyiho.cn.daymark.ui.components.BlockBody
import plan.jiyiho.cn.daymark.ui.components.BlockedStrip
import plan.jiyiho.cn.daymark.ui.components.EventCard
import plan.jiyiho.cn.daymark.ui.components.PostActionRow
import plan.jiyiho.cn.daymark.ui.components.PostAuthorRow
import plan.jiyiho.cn.daymark.ui.components.PostFlagChips
import plan.jiyiho.cn.daymark.ui.components.PostImages
import plan.jiyiho.cn.daymark.ui.components.TagChips
import plan.jiyiho.cn.daymark.ui.components.feedCardLine
import plan.jiyiho.cn.daymark.ui.components.feedCardPadding
import plan.jiyiho.cn.daymark.ui.components.feedCardRadius
import plan.jiyiho.cn.daymark.ui.components.pressableLong
import plan.jiyiho.cn.daymark.ui.components.rememberRemotePhoto
import plan.jiyiho.cn.daymark.ui.components.FieldLabel
import plan.jiyiho.cn.daymark.ui.components.Hairline
import plan.jiyiho.cn.daymark.ui.components.PaneGroup
import plan.jiyiho.cn.daymark.ui.components.PaneItem
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.togetherWith
import androidx.compose.runtime.mutableStateMapOf
import plan.jiyiho.cn.daymark.ui.theme.easeOut
import plan.jiyiho.cn.daymark.ui.theme.localDaymark
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Icon
import androidx.compose.runtime.snapshots.SnapshotStateMap

/**
 * Fixed width of the two-pane aside. The feed column beside it has a fixed width too, and the rail
 * takes whatever width remains through its weight.
 */
private val CIRCLE_ASIDE_WIDTH = 292.dp

/**
 * Applies only in two-pane layout. In single-pane layout the feed column takes the full row width
 * through weight(1f).
 */
private val CIRCLE_FEED_WIDTH = 560.dp


/**
 * Wires the feed into cards and the side panes. For the lifetime of this composition it refreshes
 * once and then polls for new posts. It resets local view state when the scope changes, and it
 * holds back newly arrived posts briefly before showing them. shownPosts and scroll are owned by
 * the caller, so the revealed count and the scroll offset are kept as long as the caller keeps
 * them.
 */
@Composable
fun CircleScreen(
    user: AccountUser?,
    scope: FeedScope,
    feed: FeedState,
    friends: List<AccountUser>,
    comments: Map<Long, List<CircleComment>>,
    commentsLoading: Set<Long>,
    commentsError: Map<Long, String>,
    onLoadFriends: () -> Unit,
    onSelectScope: (FeedScope) -> Unit,
    onRefresh: () -> Unit,
    onSync: () -> Unit,
    onLoadMore: () -> Unit,
    onLoadComments: (Long, Boolean) -> Unit,
    onOpenAccount: () -> Unit,
    onOpenMembership: () -> Unit,
    onOpenPost: (Long) -> Unit,
    onOpenProfile: (Long) -> Unit,
    onToggleFollow: (AccountUser) -> Unit,
    onOpenPublish: () -> Unit,
    onToggleLike: (Long) -> Unit,
    onComment: (Long, String, Long?, (String) -> Unit) -> Unit,
    onLikeComment: (Long, Long) -> Unit,
    onReactComment: (Long, Long, String) -> Unit,
    onEditComment: (Long, Long, String, (String) -> Unit) -> Unit,
    onDeleteComment: (Long, Long, (String) -> Unit) -> Unit,
    onPostLongPress: (CirclePost) -> Unit,
    onCommentLongPress: (Long, CircleComment) -> Unit,
    isBlockedAuthor: (Long) -> Boolean,
    isBlockedCommenter: (Long) -> Boolean,
    onUnblock: (Long) -> Unit,
    postTransition: @Composable (Long) -> Modifier = { Modifier },
    scroll: ScrollState,
    shownPosts: MutableState<Int>,
    modifier: Modifier = Modifier,
) {
    val colors = LocalDaymark.current
    // One shared clock value passed to every card and to the rail. Relative times and event
    // timings across the screen are therefore computed against the same instant.
    val now = rememberNow()
    val wc = rememberWindowClass()
    // Id of the post whose comments are open, or null. A single value means at most one thread is
    // open across the whole feed and the rail.
    var openCommentsId by remember { mutableStateOf<Long?>(null) }
    // True only in two-pane layout. The back press then closes the rail thread first. In
    // single-pane layout an inline thread is not intercepted, so back goes to the normal handler.
    val openComments = wc.twoPane && openCommentsId != null
    BackHandler(enabled = openComments) { openCommentsId = null }
    // Starts equal to the current scope, so the scope effect below does nothing on first
    // composition. It only resets state when the scope really changes later.
    var lastScope by remember { mutableStateOf(scope) }
    var tagFilter by remember { mutableStateOf<String?>(null) }
    // Topic chips for the aside: the first eight distinct tags in feed order. For example, posts
    // tagged [a,b], [b,c] and [d] give a,b,c,d. Topics are built from the loaded posts only, so
    // more appear as pages load.
    val allTags = remember(feed.posts) { feed.posts.flatMap { it.tags }.distinct().take(8) }
    // Posts that carry the selected tag, or every post when no tag is selected. The result is
    // recomputed only when the post list or the filter changes.
    val visiblePosts = remember(feed.posts, tagFilter) {
        val t = tagFilter
        if (t == null) feed.posts else feed.posts.filter { t in it.tags }
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on Unit, so this runs once per composition lifetime. It refreshes immediately and then
    // wakes every 20 000 ms. The loop ends when the coroutine is cancelled as the screen leaves
    // composition.
    LaunchedEffect(Unit) {
        onRefresh()
        while (true) {
            delay(20_000)
            // Sync is skipped while the lifecycle is below RESUMED, for example in the background.
            // The loop keeps ticking and resumes syncing on the next wake after the screen
            // returns.
            if (lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) onSync()
        }
    }
    // When the scope changes, the open thread, the topic filter and the scroll position all belong
    // to the old feed, so all three are cleared together.
    LaunchedEffect(scope) {
        if (lastScope != scope) {
            lastScope = scope
            openCommentsId = null
            tagFilter = null
            // scrollTo suspends. Any exception it throws is swallowed by runCatching, so a failed
            // scroll does not abort the reset of the other state.
            runCatching { scroll.scrollTo(0) }
        }
    }
    // imePadding shrinks the whole screen by the keyboard height, which keeps the comment
    // composers visible above the keyboard.
    Column(modifier = modifier.fillMaxSize().imePadding()) {
        PinnedHeader(scroll) {
            CircleHeader(
                wc = wc,
                scope = scope,
                onSelectScope = onSelectScope,
                user = user,
                onOpenAccount = onOpenAccount,
                onOpenPublish = onOpenPublish,
                colors = colors,
            )
        }
        // Takes all height below the header. In two-pane mode it holds the aside, a divider, the
        // feed, a divider and the rail, in that order.
        Row(modifier = Modifier.weight(1f).fillMaxWidth()) {
            if (wc.twoPane) {
                // Both aside buttons are gated on sign-in. "My" opens the user's own profile or
                // falls back to the account screen, and publish falls back to the account screen
                // when signed out.
                CircleAside(
                    scope = scope,
                    onSelectScope = onSelectScope,
                    tags = allTags,
                    selectedTag = tagFilter,
                    onSelectTag = { tagFilter = it },
                    postCount = feed.posts.size,
                    onOpenOwnProfile = { if (user != null) onOpenProfile(user.id) else onOpenAccount() },
                    onPublish = { if (user == null) onOpenAccount() else onOpenPublish() },
                    modifier = Modifier.width(CIRCLE_ASIDE_WIDTH).fillMaxHeight()
                        .padding(start = 22.dp, end = 18.dp),
                )
                // A 1 dp vertical divider drawn in the theme line color.
                Box(modifier = Modifier.width(1.dp).fillMaxHeight().background(colors.line))
            }
            // The feed column owns the shared scroll state. That same state is handed to
            // PinnedHeader above and is reset to 0 on a scope change. The 170 dp bottom padding
            // leaves room below the last card.
            Column(
                modifier = Modifier
                    .then(
                        if (wc.twoPane) Modifier.width(CIRCLE_FEED_WIDTH)
                        else Modifier.weight(1f),
                    )
                    .fillMaxHeight()
                    .verticalScroll(scroll)
                    .padding(
                        start = if (wc.twoPane) 18.dp else 20.dp,
                        end = if (wc.twoPane) 18.dp else 20.dp,
                        bottom = 170.dp,
                    ),
            ) {
                Spacer(Modifier.height(14.dp))
                // Banner shown only while a topic filter is active. Its cancel action clears the
                // filter and brings back the full post list.
                if (tagFilter != null) {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            "只看 #$tagFilter",
                            color = colors.ink1,
                            fontSize = 12.sp,
                            modifier = Modifier.weight(1f),
                        )
                        // This interaction source is remembered inside the conditional. It is
                        // therefore created fresh each time the banner appears.
                        val source = remember { MutableInteractionSource() }
                        Text(
                            "取消",
                            color = colors.ink2,
                            fontSize = 12.sp,
                            modifier = Modifier.clip(CircleShape)
                                .pressable(source) { tagFilter = null }
                                .padding(horizontal = 10.dp, vertical = 4.dp),
                        )
                    }
                }
                // A load error with posts already on screen shows a slim retry bar above them. An
                // error with no posts is handled by the empty state below.
                if (feed.error != null && feed.posts.isNotEmpty()) {
                    InlineRetry(message = feed.error, onRetry = onRefresh)
                }
                // The number of posts currently revealed. Reading it here ties recomposition to
                // the caller's state.
                val shown = shownPosts.value
                // Restarts whenever the loaded count changes. New posts appear 300 ms after they
                // arrive. For example, with shown = 20 and posts growing to 40, only 20 are
                // visible at first, then all 40. A further size change within the delay cancels
                // the pending update and starts a new one.
                LaunchedEffect(feed.posts.size) {
                    if (shownPosts.value < feed.posts.size) {
                        kotlinx.coroutines.delay(300)
                        shownPosts.value = feed.posts.size
                    }
                }
                Column {
                    // Chooses one of four bodies. A first load shows a skeleton. An empty feed
                    // with an error shows an error state. An empty feed without an error shows an
                    // empty state. Otherwise the cards are shown.
                    if (feed.loading && feed.posts.isEmpty()) {
                        FeedSkeleton()
                    } else if (feed.posts.isEmpty() && feed.error != null) {
                        // A signed-out user on the following scope gets a login prompt instead of
                        // the error text, because that feed cannot load without an account.
                        // Everyone else gets the error message and a retry action that calls
                        // onRefresh.
                        EmptyState(
                            title = if (user == null && scope == FeedScope.FOLLOWING) "登录后查看关注" else feed.error,
                            actionLabel = if (user == null && scope == FeedScope.FOLLOWING) "登录" else "重试",
                            onAction = if (user == null && scope == FeedScope.FOLLOWING) onOpenAccount else onRefresh,
                        )
                    } else if (feed.posts.isEmpty()) {
                        // The label and the action are null together for the following scope, so
                        // that empty state has no button. Signed-out users get login, and
                        // signed-in users get the publish action.
                        EmptyState(
                            title = when {
                                // The following scope is checked before the user, so a signed-out
                                // user on that scope still sees the following-specific title.
                                scope == FeedScope.FOLLOWING -> "关注的人还没有动态"
                                user == null -> "圈子还没有动态"
                                else -> "还没有发过动态"
                            },
                            actionLabel = if (scope == FeedScope.FOLLOWING) null else if (user == null) "登录" else "发第一条",
                            onAction = if (scope == FeedScope.FOLLOWING) null else if (user == null) onOpenAccount else onOpenPublish,
                        )
                    } else {
                        // Renders the filtered posts, capped by the revealed count. shown is
                        // counted against all loaded posts, not the filtered ones. key(post.id)
                        // keeps each card's remembered state attached to its post when the list
                        // changes.
                        Column(verticalArrangement = Arrangement.spacedBy(FeedCardGap), horizontalAlignment = Alignment.Start) { visiblePosts.take(shown).forEach { post ->
                        key(post.id) {
                            // onToggleComments reads openCommentsId before flipping it. Opening a
                            // closed thread loads with the second argument true, and closing one
                            // passes false. For example, with post 5 open, tapping post 7 calls
                            // onLoadComments(7, true) and then sets the id to 7. Tapping 7 again
                            // calls onLoadComments(7, false) and then clears the id.
                            PostBlock(
                                post = post,
                                now = now,
                                currentUser = user,
                                comments = comments[post.id],
                                commentsLoading = commentsLoading.contains(post.id),
                                commentsError = commentsError[post.id],
                                friends = friends,
                                onLoadFriends = onLoadFriends,
                                commentsOpen = !wc.twoPane && openCommentsId == post.id,
                                selected = wc.twoPane && openCommentsId == post.id,
                                onToggleLike = {
                                    if (user == null) onOpenAccount() else onToggleLike(post.id)
                                },
                                onToggleComments = {
                                    onLoadComments(post.id, openCommentsId != post.id)
                                    openCommentsId = if (openCommentsId == post.id) null else post.id
                                },
                                onLoadComments = { onLoadComments(post.id, false) },
                                onSubmitComment = { text, replyId, done ->
                                    onComment(post.id, text, replyId, done)
                                },
                                onLikeComment = { commentId -> onLikeComment(post.id, commentId) },
                                onReactComment = { commentId, emoji -> onReactComment(post.id, commentId, emoji) },
                                onEditComment = { commentId, text, done -> onEditComment(post.id, commentId, text, done) },
                                onDeleteComment = { commentId, done -> onDeleteComment(post.id, commentId, done) },
                                onLongPressPost = { onPostLongPress(post) },
                                onLongPressComment = { onCommentLongPress(post.id, it) },
                                isAuthorBlocked = isBlockedAuthor,
                                isBlockedCommenter = isBlockedCommenter,
                                onUnblock = onUnblock,
                                onOpenUserProfile = onOpenAccount,
                                onOpenMembership = onOpenMembership,
                                onOpenProfile = { onOpenProfile(post.author.id) },
                                onOpenProfileById = onOpenProfile,
                                onToggleFollow = { onToggleFollow(post.author) },
                                onOpenPost = { onPostClick(user, onOpenAccount, onOpenPost, post) },
                                modifier = postTransition(post.id),
                            )
                        }
                        } }
                    }
                }
                // The load-more button appears only once every loaded post is revealed, the feed
                // is non-empty, and nextBefore is positive. When nextBefore is not positive, only
                // trailing space is added.
                if (feed.posts.size <= shown && feed.nextBefore > 0 && feed.posts.isNotEmpty()) {
                    Box(
                        modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        GhostButton(
                            text = "加载更多",
                            onClick = onLoadMore,
                            loading = feed.loadingMore,
                        )
                    }
                } else if (feed.posts.size <= shown && feed.posts.isNotEmpty()) {
                    Spacer(Modifier.height(10.dp))
                }
            }
            // The rail exists only in two-pane layout, and it always fills the width left after
            // the aside and the feed.
            if (wc.twoPane) {
                Box(modifier = Modifier.width(1.dp).fillMaxHeight().background(colors.line))
                // The post whose comments are open is shown in the side rail
                val railPost = feed.posts.firstOrNull { it.id == openCommentsId }
                // Most discussed posts first: a comment weighs twice a like
                val hotPosts = remember(feed.posts) {
                    // Example: a post with 3 comments and 1 like scores 7, which beats a post with
                    // 0 comments and 6 likes at 6. sortedByDescending is stable, so tied posts
                    // keep their feed order.
                    feed.posts.sortedByDescending { it.commentCount * 2 + it.likeCount }.take(3)
                }
                // railPost is looked up in all loaded posts, not the filtered ones, so an open
                // thread survives a topic filter. Every action first checks for a selected post.
                // Sending a comment with none reports an error through done and does not call
                // onComment. Picking a hot post opens its thread and loads with the second
                // argument false.
                CircleRail(
                    post = railPost,
                    now = now,
                    currentUser = user,
                    comments = if (railPost != null) comments[railPost.id]?.filterNot { isBlockedCommenter(it.author.id) } else null,
                    commentsLoading = railPost != null && commentsLoading.contains(railPost.id),
                    commentsError = if (railPost != null) commentsError[railPost.id] else null,
                    friends = friends,
                    onLoadFriends = onLoadFriends,
                    onReloadComments = { if (railPost != null) onLoadComments(railPost.id, true) },
                    onSubmitComment = { text, replyId, done ->
                        if (railPost == null) done("先选一条") else onComment(railPost.id, text, replyId, done)
                    },
                    onLikeComment = { commentId -> if (railPost != null) onLikeComment(railPost.id, commentId) },
                    onReactComment = { commentId, emoji ->
                        if (railPost != null) onReactComment(railPost.id, commentId, emoji)
                    },
                    onEditComment = { commentId, text, done ->
                        if (railPost != null) onEditComment(railPost.id, commentId, text, done)
                    },
                    onDeleteComment = { commentId, done ->
                        if (railPost != null) onDeleteComment(railPost.id, commentId, done)
                    },
                    onLongPressComment = { comment -> if (railPost != null) onCommentLongPress(railPost.id, comment) },
                    onClose = { openCommentsId = null },
                    hotPosts = hotPosts,
                    onOpenHotPost = { hot ->
                        openCommentsId = hot.id
                        onLoadComments(hot.id, false)
                    },
                    onOpenAccount = onOpenAccount,
                    onOpenMembership = onOpenMembership,
                    onOpenProfile = onOpenProfile,
                    modifier = Modifier.weight(1f).fillMaxHeight().padding(start = 16.dp, end = 20.dp),
                )
            }
        }
    }
}

/**
 * Plain reads of a state holder's current value. The state type is the only difference among the
 * three.
 */
private fun readLongState(state: MutableState<Long?>): Long? = state.value
private fun readScopeState(state: MutableState<FeedScope>): FeedScope = state.value
private fun readTextState(state: MutableState<String>): String = state.value

/**
 * Defined on ColumnScope so the title row and the optional scope picker stack directly in the
 * caller's column.
 */
@Composable
private fun ColumnScope.CircleHeader(
    wc: WindowClass,
    scope: FeedScope,
    onSelectScope: (FeedScope) -> Unit,
    user: AccountUser?,
    onOpenAccount: () -> Unit,
    onOpenPublish: () -> Unit,
    colors: DaymarkColors,
) {
    // The title is pushed to the left and the publish button to the right by SpaceBetween. Both
    // are aligned to the top.
    Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
        Column {
            Text("圈子", color = colors.ink0, fontSize = 25.sp, fontFamily = DaymarkFonts.display, letterSpacing = 2.5.sp, lineHeight = 27.sp)
        }
        // Publishing needs a signed-in user; with no user the tap opens login instead, and
        // onOpenPublish is not called.
        InkButton("发布", { if (user == null) onOpenAccount() else onOpenPublish() }, icon = DaymarkIcons.plus)
    }

    // Only single-pane layout shows this picker. In two-pane layout the same choice is offered by
    // the PaneGroup in CircleAside.
    if (!wc.twoPane) {
        // Options are matched back by wire string, so wires must be unique across FeedScope
        // entries; an unmatched value is dropped and onSelectScope is not called.
        Segmented(
            options = FeedScope.entries.map { it.wire to it.label },
            selected = scope.wire,
            onSelect = { wire -> FeedScope.entries.find { it.wire == wire }?.let(onSelectScope) },
            modifier = Modifier.fillMaxWidth().padding(top = 14.dp),
            height = 34.dp,
        )
    }
}

/**
 * Opening a post's detail requires sign-in. A signed-out user gets the login callback, and
 * onOpenPost is not called.
 */
private fun onPostClick(user: AccountUser?, openLogin: () -> Unit, onOpenPost: (Long) -> Unit, p: CirclePost) {
    if (user == null) openLogin() else onOpenPost(p.id)
}

// Clicking the already selected post clears the selection; otherwise the post is selected and loaded.
private fun CirclePost.togglePostSelection(
    onSelect: (Long, Boolean) -> Unit,
    selectedPostId: MutableState<Long?>,
) {
    val q = selectedPostId.value
    // Example: with post 5 selected, clicking post 5 sets the selection to null without loading.
    // Clicking post 7 selects 7 and then calls onSelect(7, false).
    if (q != null && q == id) selectedPostId.value = null else {
        selectedPostId.value = id
        onSelect(id, false)
    }
}

/**
 * Passes true as the Boolean argument, whereas the selection helpers pass false.
 */
private fun CirclePost.onLikeClick(onLike: (Long, Boolean) -> Unit) = onLike(id, true)

/**
 * This helper and the ones that follow only put this post's id in front of the given arguments and
 * forward the call unchanged.
 */
private fun CirclePost.onSubmitReply(
    onReply: (Long, String, Long?, (Boolean) -> Unit) -> Unit,
    text: String,
    parentId: Long?,
    onDone: (Boolean) -> Unit,
) = onReply(id, text, parentId, onDone)

private fun CirclePost.onReactionSelected(onReaction: (Long, Long) -> Unit, reactionId: Long) =
    onReaction(id, reactionId)

private fun CirclePost.onEmojiReaction(
    onEmojiReaction: (Long, Long, String) -> Unit,
    reactionId: Long,
    emoji: String,
) = onEmojiReaction(id, reactionId, emoji)

private fun CirclePost.onReplyWithText(
    onReply: (Long, Long, String, (Boolean) -> Unit) -> Unit,
    parentId: Long,
    text: String,
    onDone: (Boolean) -> Unit,
) = onReply(id, parentId, text, onDone)

private fun CirclePost.onCommentAction(
    action: (Long, Long, (Boolean) -> Unit) -> Unit,
    parentId: Long,
    onDone: (Boolean) -> Unit,
) = action(id, parentId, onDone)

private fun CirclePost.onCommentSelected(
    onCommentSelected: (Long, CircleComment) -> Unit,
    comment: CircleComment,
) = onCommentSelected(id, comment)

/**
 * Forwards the author's id. The helper below forwards the whole Author value instead.
 */
private fun CirclePost.onAuthorIdClick(onAuthorClick: (Long) -> Unit) = onAuthorClick(author.id)

private fun CirclePost.onAuthorClick(onAuthorClick: (Author) -> Unit) = onAuthorClick(author)

private fun CirclePost.onPostIdClick(onPostClick: (Long) -> Unit) = onPostClick(id)

/**
 * Unlike togglePostSelection, this always selects the post and never clears it, then asks for the
 * post with the flag false.
 */
private fun CirclePost.onPostDetailOpened(
    onSelect: (Long, Boolean) -> Unit,
    selectedPostId: MutableState<Long?>,
) {
    selectedPostId.value = id
    onSelect(id, false)
}

/**
 * A rounded bordered bar holding the error text on the left and a retry action on the right. The
 * text takes the remaining width, so the action is never squeezed.
 */
@Composable
private fun InlineRetry(message: String, onRetry: () -> Unit) {
    // Theme colors from the local provider: paper1 fills the bar, line draws its border, and ink2
    // and ink0 color the message and the retry action.
    val c = LocalDaymark.current
    val src = remember { MutableInteractionSource() }
    Row(
        Modifier.fillMaxWidth().padding(bottom = 12.dp).background(c.paper1, RoundedCornerShape(14.dp))
            .border(1.dp, c.line, RoundedCornerShape(14.dp)).padding(start = 14.dp, end = 6.dp, top = 8.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(message, color = c.ink2, fontSize = 12.sp, modifier = Modifier.weight(1f))
        Text(
            "重试", color = c.ink0, fontSize = 12.sp, fontWeight = FontWeight.Medium,
            modifier = Modifier.clip(CircleShape).pressable(src, onClick = { onRetry() }).padding(horizontal = 10.dp, vertical = 6.dp),
        )
    }
}

/**
 * One feed card. A blocked author reduces it to a strip plus the author row. Otherwise it shows
 * title, body, tags, images, a shared event, the action row and an inline comment thread that is
 * visible only when commentsOpen is true.
 */
@Composable
private fun PostBlock(
    post: CirclePost,
    now: Long,
    currentUser: AccountUser?,
    comments: List<CircleComment>?,
    commentsLoading: Boolean,
    commentsError: String?,
    friends: List<AccountUser>,
    onLoadFriends: () -> Unit,
    /** 评论区是否展开。展开时点帖子正文不再跳详情。 */
    commentsOpen: Boolean,
    /** Draws the card border in ink0 instead of the feed line color. */
    selected: Boolean = false,
    onToggleLike: () -> Unit,
    onToggleComments: () -> Unit,
    onLoadComments: () -> Unit,
    onSubmitComment: (String, Long?, (String) -> Unit) -> Unit,
    onLikeComment: (Long) -> Unit,
    onReactComment: (Long, String) -> Unit,
    onEditComment: (Long, String, (String) -> Unit) -> Unit,
    onDeleteComment: (Long, (String) -> Unit) -> Unit,
    onOpenPost: () -> Unit,
    onLongPressComment: (CircleComment) -> Unit,
    isAuthorBlocked: (Long) -> Boolean,
    isBlockedCommenter: (Long) -> Boolean,
    onUnblock: (Long) -> Unit,
    onOpenUserProfile: () -> Unit,
    onOpenMembership: () -> Unit,
    onOpenProfile: () -> Unit,
    onOpenProfileById: (Long) -> Unit,
    onToggleFollow: () -> Unit,
    onLongPressPost: () -> Unit,
    modifier: Modifier,
) {
    val colors = LocalDaymark.current
    // Haptic tick fired on every like tap, before onToggleLike. It fires even when the caller then
    // redirects a signed-out user to login.
    val softTick = rememberSoftTick()
    val pressSource = remember { MutableInteractionSource() }
    val shape = RoundedCornerShape(feedCardRadius)
    // Region + relative time joined by " · ", blank parts dropped.
    val meta = remember(post.region, post.createdAt, now) {
        listOf(
            post.region,
            relative(post.createdAt, now)
        )
            .filter(String::isNotBlank)
            .joinToString(" · ")
    }
    // Checked on each composition through the caller's predicate. The result decides whether the
    // card opens on tap and whether any content is drawn.
    val authorBlocked = isAuthorBlocked(post.author.id)
    // Drops comments whose authors are hidden and keeps null as null, so "not loaded yet" stays
    // distinct from "loaded but empty". It is keyed on the isBlockedCommenter lambda itself, so a new lambda
    // instance on each recomposition reruns the filter.
    val visibleComments = remember(isBlockedCommenter, comments) { comments?.filterNot { isBlockedCommenter(it.author.id) } }

    // The border, clip and background are applied before the press handling and padding, so the
    // pressed scale affects the whole card, border included.
    val cardBase = modifier
        .fillMaxWidth()
        .clip(shape)
        .background(colors.paper1)
        .border(1.dp, if (selected) colors.ink0 else feedCardLine(), shape)
    // Tapping opens the post (login when signed out) unless the author is blocked. Otherwise no
    // click handler is passed. The whole press target is disabled while comments are open, so taps
    // inside the expanded thread don't fall through to the card.
    val cardModifier =
        pressableLong(
            modifier = cardBase,
            source = pressSource,
            pressScale = 0.99f,
            enabled = !commentsOpen,
            onClick = if (!authorBlocked) onOpenPost else null,
            onLongClick = {
                onLongPressPost()
            },
        )
            .padding(feedCardPadding)

    Column(
        modifier = cardModifier,
    ) {
        // A blocked author gets an unblock strip above the author row. It passes the author's id
        // to onUnblock.
        if (authorBlocked) {
            BlockedStrip(
                name = post.author.username,
                onUnblock = { onUnblock(post.author.id) }
            )
            Spacer(Modifier.height(10.dp))
        }
        // The author row is drawn for blocked authors too, so the name and follow control remain
        // available.
        PostAuthorRow(
            author = post.author,
            meta = meta,
            viewer = currentUser,
            onClick = onOpenProfile,
            onFollowClick = onToggleFollow,
        )
        // Everything below, including the action row and the comment thread, is skipped for
        // blocked authors.
        if (!authorBlocked) {
            Column(modifier = Modifier.fillMaxWidth().padding(top = 2.dp)) {
                PostFlagChips(post, Modifier.padding(top = 8.dp))
                if (post.title.isNotBlank()) {
                    Text(
                        text = post.title,
                        color = colors.ink0,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Medium,
                        fontFamily = DaymarkFonts.display,
                        lineHeight = 24.sp,
                        modifier = Modifier.padding(top = 10.dp)
                    )
                }
                // Story posts use the block renderer. Body text is used only when a post has no
                // blocks. The top gap is 10 dp with no title and 7 dp under a title.
                if (post.hasBlocks) {
                    // Story posts: the first three non-blank blocks.
                    BlockBody(
                        blocks = post.blocks.filter { !it.isBlank }.take(3),
                        images = post.images,
                        blockImages = post.blockImages,
                        compact = true,
                        maxLines = 4,
                        modifier = Modifier.padding(top = if (post.title.isBlank()) 10.dp else 7.dp)
                    )
                } else if (post.body.isNotBlank()) {
                    // Plain body text is cut at six lines with an ellipsis. The full text is
                    // reached through the post detail.
                    Text(
                        text = post.body,
                        color = colors.ink1,
                        fontSize = 14.5.sp,
                        lineHeight = 23.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 6,
                        modifier = Modifier.padding(top = if (post.title.isBlank()) 10.dp else 7.dp)
                    )
                }
                if (post.tags.isNotEmpty()) {
                    TagChips(
                        tags = post.tags,
                        modifier = Modifier.padding(top = 10.dp),
                    )
                }
                if (post.extraImages.isNotEmpty()) {
                    PostImages(
                        paths = post.extraImages,
                        modifier = Modifier.padding(top = 11.dp),
                        interactive = true,
                    )
                }
                // A shared event is turned into a local event under an id built from the post id,
                // so two posts sharing the same event get distinct ids. The conversion is
                // remembered per shared value.
                post.event?.let { shared ->
                    val sharedEvent =
                        remember(shared) {
                            shared.toEvent("shared-${post.id}")
                        }
                    // Recomputed on every composition using now, so the countdown follows the
                    // screen's clock rather than being remembered.
                    val timing =
                        TimingCalculator.of(sharedEvent, now)
                    val cardPhoto =
                        rememberRemotePhoto(post.cardPhotoUrl)
                    // The card's layout flag and blur flag both come from the shared event itself.
                    // The photo comes from the post's card photo URL.
                    val photoInside = shared.cardAsCard
                    val photoBlur = shared.cardPhotoBlur
                    EventCard(
                        event = sharedEvent,
                        timing = timing,
                        large = false,
                        onClick = null,
                        modifier = Modifier.padding(top = 10.dp),
                        photo = cardPhoto,
                        photoInside = photoInside,
                        scrim = photoBlur,
                    )
                }
            }
            // Counts come straight from the post, so they change only when the caller supplies an
            // updated post.
            PostActionRow(
                liked = post.liked,
                likes = post.likeCount,
                comments = post.commentCount,
                onLike = {
                    softTick()
                    onToggleLike()
                },
                onComment = onToggleComments,
                isExpanded = commentsOpen,
                isInteractive = true,
                modifier = Modifier.padding(top = 10.dp),
            )
            // The thread springs open and fades in over 180 ms, and springs shut and fades out
            // over 140 ms. It stays composed while exiting, so it can still read its arguments
            // during the animation.
            AnimatedVisibility(
                visible = commentsOpen,
                enter = expandVertically(
                    animationSpec = spring(dampingRatio = 0.82f, stiffness = 500f),
                ) + fadeIn(tween(durationMillis = 180)),
                exit = shrinkVertically(
                    animationSpec = spring(dampingRatio = 0.9f, stiffness = 700f),
                ) + fadeOut(tween(durationMillis = 140)),
            ) {
                // Receives the comments after blocked commenters are removed. null is passed
                // through unchanged when comments have not been loaded.
                CommentThread(
                    visibleComments,
                    now,
                    currentUser,
                    commentsLoading,
                    commentsError,
                    friends,
                    onLoadFriends,
                    onLoadComments,
                    onSubmitComment,
                    onOpenUserProfile,
                    onOpenMembership,
                    onOpenProfileById,
                    onLikeComment,
                    onReactComment,
                    onEditComment,
                    onDeleteComment,
                    { comment -> onLongPressComment(comment) },
                    2,
                    onLongPressPost,
                )
            }
        }
    }
}

// Side pane of the circle screen: the feed scope and topic pickers, then the
// status text with the action buttons pinned to the bottom.
@Composable
private fun CircleAside(
    scope: FeedScope,
    onSelectScope: (FeedScope) -> Unit,
    tags: List<String>,
    selectedTag: String?,
    onSelectTag: (String?) -> Unit,
    postCount: Int,
    onOpenOwnProfile: () -> Unit,
    onPublish: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The topic section appears only when tags exist. The footer counts all loaded posts, not only
    // the filtered ones.
    val colors = LocalDaymark.current
    Column(modifier = modifier.fillMaxHeight(), verticalArrangement = Arrangement.Top) {
        Spacer(Modifier.height(14.dp))

        FieldLabel("看哪一档")
        // A scope is chosen by matching its wire string. No match leaves onSelectScope uncalled.
        PaneGroup(
            items = FeedScope.entries.map { PaneItem(it.wire, it.label) },
            selected = scope.wire,
            onSelect = { wire -> FeedScope.entries.firstOrNull { it.wire == wire }?.let(onSelectScope) },
        )

        // With no tags, the topic picker and its spacing are left out entirely.
        if (tags.isNotEmpty()) {
            Spacer(Modifier.height(20.dp))
            FieldLabel("话题")
            // The empty key "" stands for "all", and a null selection is shown as "". On select,
            // ifBlank turns any blank key back into null, which clears the filter.
            PaneGroup(
                items = listOf(PaneItem("", "全部")) + tags.map { PaneItem(it, "#$it") },
                selected = selectedTag ?: "",
                onSelect = { onSelectTag(it.ifBlank { null }) },
            )
        }

        // Takes all free height, which pushes the footer below to the bottom of the aside.
        Spacer(Modifier.weight(1f))

        Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top) {
            Hairline()
            // postCount is the full loaded count passed from feed.posts.size. The note shows how
            // many posts topic filtering applies to.
            Text(
                "已加载 " + postCount + " 条，话题只筛这些",
                color = colors.ink3,
                fontSize = 10.5.sp,
                lineHeight = 15.sp,
                modifier = Modifier.padding(top = 10.dp, bottom = 10.dp),
            )
            // The two buttons split the width evenly through equal weights, with an 8 dp gap
            // between them.
            Row(
                modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                GhostButton("我的", onOpenOwnProfile, height = 42.dp, modifier = Modifier.weight(1f))
                InkButton("发一条", onPublish, height = 42.dp, modifier = Modifier.weight(1f))
            }
        }
    }
}

// ── 右侧文章面板 ────

@Composable
private fun CircleRail(
    post: CirclePost?,
    now: Long,
    currentUser: AccountUser?,
    comments: List<CircleComment>?,
    commentsLoading: Boolean,
    commentsError: String?,
    friends: List<AccountUser>,
    onLoadFriends: () -> Unit,
    onReloadComments: () -> Unit,
    onSubmitComment: (String, Long?, (String) -> Unit) -> Unit,
    onLikeComment: (Long) -> Unit,
    onReactComment: (Long, String) -> Unit,
    onEditComment: (Long, String, (String) -> Unit) -> Unit,
    onDeleteComment: (Long, (String) -> Unit) -> Unit,
    onLongPressComment: (CircleComment) -> Unit,
    onClose: () -> Unit,
    hotPosts: List<CirclePost>,
    onOpenHotPost: (CirclePost) -> Unit,
    onOpenAccount: () -> Unit,
    onOpenMembership: () -> Unit,
    onOpenProfile: (Long) -> Unit,
    modifier: Modifier = Modifier
) {
    /** 面板文章切换：新旧内容淡入淡出 */
    /// 每篇文章的线程快照（文章/评论/加载状态/错误）按 postId 记住。
    val colors = localDaymark.current
    // Snapshot per post id of the post, its comments, and its loading and error values. The null
    // key holds the home state. During a crossfade, the outgoing content reads its own snapshot,
    // so it does not show the incoming post's comments.
    val holds = remember { mutableStateMapOf<Long?, RailThreadHold>() }
    // Runs after composition whenever any input changes, and overwrites the snapshot for the
    // current id. On the first frame for a new id there is no snapshot yet. CircleRailContent
    // covers that gap.
    LaunchedEffect(post, comments, commentsLoading, commentsError) {
        holds[post?.id] = RailThreadHold(post, comments, commentsLoading, commentsError)
    }
    // Loads mention candidates each time a different signed-in user appears. Signing out does not
    // trigger a load.
    LaunchedEffect(currentUser?.id) { if (currentUser != null) onLoadFriends() }
    val targetId = post?.id
    // Only the post id is animated. Switching posts fades the new content in over 160 ms and the
    // old out over 120 ms. Content updates within the same post do not animate.
    AnimatedContent(
        targetState = targetId,
        transitionSpec = {
            fadeIn(animationSpec = tween(
                durationMillis = 160,
                easing = easeOut
            )) togetherWith
                    fadeOut(animationSpec = tween(
                        durationMillis = 120
                    ))
        },
        label = "railPost"
    ) { railPostId ->
        CircleRailContent(
            animatedScope = this,
            threadKey = railPostId,
            holds = holds,
            post = post?.takeIf { it.id == railPostId },
            comments = comments,
            commentsLoading = commentsLoading,
            commentsError = commentsError,
            modifier = modifier.fillMaxSize().background(colors.bg),
            topPosts = hotPosts,
            now = now,
            user = currentUser,
            mentionUsers = friends,
            onOpenAccount = onOpenAccount,
            onOpenProfile = onOpenProfile,
            onReloadComments = onReloadComments,
            onLikeComment = onLikeComment,
            onReactComment = onReactComment,
            onEditComment = onEditComment,
            onDeleteComment = onDeleteComment,
            onLongPressComment = onLongPressComment,
            onSendComment = onSubmitComment,
            onTopPostClick = onOpenHotPost,
            colors = colors,
            onCollapse = onClose,
        )
    }
}

// Content of the rail for one thread key: either the home state or the comments of the opened post.
@Composable
private fun CircleRailContent(
  animatedScope: AnimatedContentScope,
  threadKey: Long?,
  holds: SnapshotStateMap<Long?, RailThreadHold>,
  post: CirclePost?,
  comments: List<CircleComment>?,
  commentsLoading: Boolean,
  commentsError: String?,
  modifier: Modifier,
  topPosts: List<CirclePost>,
  now: Long,
  user: AccountUser?,
  mentionUsers: List<AccountUser>,
  onOpenAccount: () -> Unit,
  onOpenProfile: (Long) -> Unit,
  onReloadComments: () -> Unit,
  onLikeComment: (Long) -> Unit,
  onReactComment: (Long, String) -> Unit,
  onEditComment: (Long, String, (String) -> Unit) -> Unit,
  onDeleteComment: (Long, (String) -> Unit) -> Unit,
  onLongPressComment: (CircleComment) -> Unit,
  onSendComment: (String, Long?, (String) -> Unit) -> Unit,
  onTopPostClick: (CirclePost) -> Unit,
  colors: DaymarkColors,
  onCollapse: () -> Unit,
) = with(animatedScope) {
  // Keying on the thread id gives each post its own composer state and scroll position. Switching
  // posts starts a fresh draft at the top.
  key(threadKey) {
    // Falls back to the live parameters when no snapshot exists yet, which happens on the first
    // frame after a switch. The post parameter is null unless it matches this key.
    val hold = holds[threadKey] ?: RailThreadHold(post, comments, commentsLoading, commentsError)
    val holdPost = hold.post
    // The same state object is shared by CommentList and CommentComposer, linking the list to the
    // composer.
    val commentState = rememberCommentThreadState()
    val scrollState = rememberScrollState()
    Column(
      modifier = modifier,
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
    ) {
      // With no post, the home state is shown: up to three hot posts, then a hint about opening
      // comments.
      if (holdPost == null) {
        Spacer(modifier = Modifier.height(14.dp))
        FieldLabel("聊得最多的几条")
        // Each row's click lambda is remembered per callback and post, so it is rebuilt only when
        // either changes.
        topPosts.forEach { topPost ->
          RailHotRow(post = topPost, onClick = remember(onTopPostClick, topPost) { { onTopPostClick(topPost) } })
        }
        Column(
          modifier = Modifier
            .fillMaxWidth()
            .padding(top = 26.dp),
          horizontalAlignment = Alignment.CenterHorizontally,
        ) {
          Box(
            modifier = Modifier
              .size(44.dp)
              .clip(CircleShape)
              .border(1.dp, colors.lineStrong, CircleShape),
            contentAlignment = Alignment.Center,
          ) {
            Icon(
              DaymarkIcons.comment,
              contentDescription = null,
              tint = colors.ink3,
              modifier = Modifier.size(18.dp),
            )
          }
          Text(
            text = "评论在这边看",
            modifier = Modifier.padding(top = 10.dp),
            color = colors.ink1,
            fontSize = 13.sp,
          )
          Text(
            text = "点任意一条的「评论」，这一栏换成那条的评论和回复，左边的帖子流不动。",
            modifier = Modifier.padding(start = 12.dp, top = 5.dp, end = 12.dp),
            color = colors.ink3,
            fontSize = 11.5.sp,
            lineHeight = 17.sp,
          )
        }
      } else {
        // Thread view with a header row, a comment list that scrolls and takes the spare height,
        // and a composer pinned below it.
        Spacer(modifier = Modifier.height(12.dp))
        Row(
          modifier = Modifier.fillMaxWidth(),
          horizontalArrangement = Arrangement.Start,
          verticalAlignment = Alignment.CenterVertically,
        ) {
          Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
          ) {
            // The name is kept to one line and cut with an ellipsis so the collapse button keeps
            // its place.
            Text(
              text = "${holdPost.author.username} 的这条",
              color = colors.ink0,
              fontSize = 13.sp,
              fontWeight = FontWeight.SemiBold,
              overflow = TextOverflow.Ellipsis,
              softWrap = false,
              maxLines = 1,
            )
            // The count comes from the held post snapshot, so it can differ from the number of
            // comments in the list.
            Text(
              text = "${holdPost.commentCount} 条评论",
              modifier = Modifier.padding(top = 2.dp),
              color = colors.ink3,
              fontSize = 11.sp,
              fontFamily = DaymarkFonts.mono,
            )
          }
          // Collapsing clears the selection in the caller, which switches the rail back to the
          // home state.
          GhostButton("收起", onClick = onCollapse, height = 32.dp)
        }
        // The edit and delete adapters receive a message string from the caller and pass a blank
        // one on as null to the list's done callback. The list scrolls inside the weighted space.
        CommentList(
          commentState,
          hold.comments,
          now,
          user,
          hold.commentsLoading,
          hold.commentsError,
          onReloadComments,
          onOpenAccount,
          onOpenProfile,
          onLikeComment,
          onReactComment,
          { id, text, done -> onEditComment(id, text) { done(it.ifBlank { null }) } },
          { id, done -> onDeleteComment(id) { done(it.ifBlank { null }) } },
          onLongPressComment,
          railStyle = true,
          modifier = Modifier
            .weight(1f)
            .verticalScroll(scrollState),
        )
        // The send path uses the same blank-to-null adaptation. The composer and the list share
        // commentState, which is created fresh for each thread key.
        CommentComposer(
          state = commentState,
          user = user,
          friends = mentionUsers,
          onSend = { text, parent, done -> onSendComment(text, parent) { done(it.ifBlank { null }) } },
          onOpenAccount = onOpenAccount,
          railStyle = true,
          modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp, bottom = 10.dp),
        )
      }
    }
  }
}

// It draws the author's initial in a circle, then the author name, a title or body preview, and the comment count.
@Composable
private fun RailHotRow(post: CirclePost, onClick: () -> Unit) {
    val c = LocalDaymark.current
    val interaction = remember { MutableInteractionSource() }
    // The whole row is the press target and shrinks to 0.99 scale when pressed. The rounded clip
    // bounds the pressed area.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .pressable(interaction, pressedScale = 0.99f, onClick = { onClick() })
                .padding(vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier.size(30.dp).clip(CircleShape).background(c.paper2),
            contentAlignment = Alignment.Center,
        ) {
            // offsetByCodePoints(0, 1) takes the first code point, so a name that starts with a
            // surrogate pair keeps both halves. An empty name shows nothing.
            Text(
                post.author.username.let { it.take(if (it.isEmpty()) 0 else it.offsetByCodePoints(0, 1)) },
                color = c.ink1,
                fontFamily = DaymarkFonts.display,
                fontSize = 13.sp,
            )
        }
        androidx.compose.foundation.layout
            .Spacer(Modifier.width(9.dp))
        Column(Modifier.weight(1f)) {
            Text(
                post.author.username,
                color = c.ink0,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Uses the title when it is not blank and the body otherwise. Newlines become spaces
            // so the one-line preview does not stop at the first line break.
            Text(
                (if (post.title.isNotBlank()) post.title else post.body).replace('\n', ' '),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                color = c.ink2,
                fontSize = 11.5.sp,
                modifier = Modifier.padding(top = 1.dp),
            )
        }
        // The raw comment count is shown in the mono font at the end of the row.
        Text(
            post.commentCount.toString(),
            color = c.ink3,
            fontFamily = DaymarkFonts.mono,
            fontSize = 10.5.sp,
            modifier = Modifier.padding(start = 8.dp),
        )
    }
}
