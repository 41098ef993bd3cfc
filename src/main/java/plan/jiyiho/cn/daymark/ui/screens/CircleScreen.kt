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

/**
 * With the feed width and two 1 dp dividers, this fixes everything but the rail in two-pane. The
 * rail takes what is left.
 */
private val CIRCLE_ASIDE_WIDTH = 292.dp

private val CIRCLE_FEED_WIDTH = 560.dp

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
    val now = rememberNow()
    val wc = rememberWindowClass()
    var openCommentsId by remember { mutableStateOf<Long?>(null) }
    // The comment selection drives the side rail only in two-pane layouts. Back closes that
    // selection there. In single pane, open comments sit inline and back is left to the caller.
    val openComments = wc.twoPane && openCommentsId != null
    BackHandler(enabled = openComments) { openCommentsId = null }
    // Remembers the scope already shown, so the reset below runs only on a real change. Without it
    // the first run of LaunchedEffect(scope) would also reset scroll and the tag filter on every
    // entry to the screen.
    var lastScope by remember { mutableStateOf(scope) }
    var tagFilter by remember { mutableStateOf<String?>(null) }
    // Up to eight distinct tags, in the order they first appear in the loaded posts. These are
    // recomputed only when the post list changes.
    val allTags = remember(feed.posts) { feed.posts.flatMap { it.tags }.distinct().take(8) }
    val visiblePosts = remember(feed.posts, tagFilter) {
        val t = tagFilter
        if (t == null) feed.posts else feed.posts.filter { t in it.tags }
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Refreshes once when the screen enters composition. It then syncs every 20 s, but only while
    // the lifecycle is at least RESUMED. The loop ends when the screen leaves composition.
    LaunchedEffect(Unit) {
        onRefresh()
        while (true) {
            delay(20_000)
            if (lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) onSync()
        }
    }
    LaunchedEffect(scope) {
        if (lastScope != scope) {
            lastScope = scope
            openCommentsId = null
            tagFilter = null
            // A failed scroll is swallowed so it cannot escape the effect after the other resets
            // are done.
            runCatching { scroll.scrollTo(0) }
        }
    }
    // imePadding keeps the feed and the inline comment inputs above the soft keyboard.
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
        Row(modifier = Modifier.weight(1f).fillMaxWidth()) {
            if (wc.twoPane) {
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
                Box(modifier = Modifier.width(1.dp).fillMaxHeight().background(colors.line))
            }
            // In two-pane the feed has a fixed width between the aside and the rail. In single
            // pane it takes all the remaining width.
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
                // An inline retry appears only when posts are already shown. With an empty list
                // the error is rendered by EmptyState below.
                if (feed.error != null && feed.posts.isNotEmpty()) {
                    InlineRetry(message = feed.error, onRetry = onRefresh)
                }
                // shownPosts caps how many posts are rendered. It is held by the caller, so it
                // survives leaving and re-entering this screen.
                val shown = shownPosts.value
                LaunchedEffect(feed.posts.size) {
                    // Newly loaded posts are revealed 300 ms later. A further size change cancels
                    // the pending delay and restarts it. When the list shrinks, shown is left
                    // larger; take() below simply returns fewer.
                    if (shownPosts.value < feed.posts.size) {
                        kotlinx.coroutines.delay(300)
                        shownPosts.value = feed.posts.size
                    }
                }
                Column {
                    // Order matters: the skeleton only shows before any post arrives. An error
                    // with no posts comes next, and only then the plain empty state.
                    if (feed.loading && feed.posts.isEmpty()) {
                        FeedSkeleton()
                    } else if (feed.posts.isEmpty() && feed.error != null) {
                        // A signed-out user on FOLLOWING gets a sign-in prompt instead of the raw
                        // error text.
                        EmptyState(
                            title = if (user == null && scope == FeedScope.FOLLOWING) "登录后查看关注" else feed.error,
                            actionLabel = if (user == null && scope == FeedScope.FOLLOWING) "登录" else "重试",
                            onAction = if (user == null && scope == FeedScope.FOLLOWING) onOpenAccount else onRefresh,
                        )
                    } else if (feed.posts.isEmpty()) {
                        EmptyState(
                            title = when {
                                // FOLLOWING is checked first, so a signed-out user there gets no
                                // action button.
                                scope == FeedScope.FOLLOWING -> "关注的人还没有动态"
                                user == null -> "圈子还没有动态"
                                else -> "还没有发过动态"
                            },
                            actionLabel = if (scope == FeedScope.FOLLOWING) null else if (user == null) "登录" else "发第一条",
                            onAction = if (scope == FeedScope.FOLLOWING) null else if (user == null) onOpenAccount else onOpenPublish,
                        )
                    } else {
                        // shown is counted against feed.posts but applied to the tag-filtered
                        // list. A filter can therefore show fewer than shown posts.
                        Column(verticalArrangement = Arrangement.spacedBy(FeedCardGap), horizontalAlignment = Alignment.Start) { visiblePosts.take(shown).forEach { post ->
                        key(post.id) {
                            // Inline comments open only in single pane. In two-pane the card is
                            // just marked selected and the rail shows the comments. Toggling
                            // passes true to onLoadComments only when opening a post that is not
                            // already open.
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
                                onOpenProfile = { onOpenProfile(post.userId) },
                                onOpenProfileById = onOpenProfile,
                                onToggleFollow = { onToggleFollow(post.author) },
                                onOpenPost = { onOpenPost(post.id) },
                                modifier = postTransition(post.id),
                            )
                        }
                        } }
                    }
                }
                // The load-more button appears only once every loaded post is revealed and
                // nextBefore is positive. Example: 20 posts, shown 20, nextBefore > 0 shows the
                // button. With nextBefore 0 only a spacer ends the list.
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
            if (wc.twoPane) {
                Box(modifier = Modifier.width(1.dp).fillMaxHeight().background(colors.line))
                // The post whose comments are open is shown in the side rail
                val railPost = feed.posts.firstOrNull { it.id == openCommentsId }
                // Most discussed posts first: a comment weighs twice a like
                val hotPosts = remember(feed.posts) {
                    // Example: 3 comments and 4 likes score 10, which beats 0 comments and 9 likes
                    // (9). Ties keep feed order, since the sort is stable.
                    feed.posts.sortedByDescending { it.commentCount * 2 + it.likeCount }.take(3)
                }
                // Every rail callback is a no-op while no post is selected. A submitted comment is
                // the exception: it reports a message through done, so the input can show it.
                CircleRail(
                    post = railPost,
                    now = now,
                    currentUser = user,
                    comments = if (railPost != null) comments[railPost.id] else null,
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
