package plan.jiyiho.cn.daymark.ui.screens

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.Modifier
import plan.jiyiho.cn.daymark.domain.AccountUser
import plan.jiyiho.cn.daymark.domain.CircleComment
import plan.jiyiho.cn.daymark.domain.CirclePost
import plan.jiyiho.cn.daymark.ui.theme.easeOut
import plan.jiyiho.cn.daymark.ui.theme.localDaymark

// ── 右侧文章面板 ────

@Composable
private fun CircleRail(
    post: CirclePost?,
    postId: Long,
    user: AccountUser,
    comments: List<CircleComment>,
    commentsLoading: Boolean,
    commentsError: String,
    users: List<AccountUser>,
    onDismiss: () -> Unit,
    onBack: () -> Unit,
    onReply: (userHandle: String, postId: Long, done: (String) -> Unit) -> Unit,
    onOpenPost: (Long) -> Unit,
    onEditComment: (commentId: Long, content: String) -> Unit,
    onEdit: (postId: Long, content: String, done: (String) -> Unit) -> Unit,
    onLoadReplies: (commentId: Long, done: (String) -> Unit) -> Unit,
    onDeleteComment: (CircleComment) -> Unit,
    onRefresh:() -> Unit,
    posts: List<CirclePost>,
    onSelectPost: (CirclePost) -> Unit,
    onLike: () -> Unit,
    onShare: () -> Unit,
    onLikePost: (postId: Long) -> Unit,
    modifier: Modifier = Modifier
) {
    /** 面板文章切换：新旧内容淡入淡出 */
    /// 每篇文章的线程快照（文章/评论/加载状态/错误）按 postId 记住。
    val colors = localDaymark.current
    // Snapshots are keyed by post id, with null meaning no post, so content that is fading out can
    // still find its own post and comments after the inputs have moved to another post.
    val holds = remember { mutableStateMapOf<Long?, RailThreadHold>() }
    LaunchedEffect(post, comments, commentsLoading, commentsError) {
        holds[post?.id] = RailThreadHold(post, comments, commentsLoading, commentsError)
    }
    val targetId = post?.id
    // Keyed by id only, so refreshed comments for the same post do not restart the fade. Fade-in
    // takes 160 ms with easeOut, fade-out 120 ms, and the two overlap.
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
        val hold = holds[railPostId]
        // Fallback order: the stored snapshot first, then the current post, then a lookup by id in
        // the merged post list.
        val railPost = hold?.post ?: post ?: railPostId?.let { id -> listCircleMergedPosts(posts).firstOrNull { it.id == id } }
        // Only the content for the current target draws the post. Outgoing content keeps just the
        // header while it fades, and a null post shows no post at all.
        val isTarget = post != null && railPostId == post.id
        // Remembered inside the content lambda, so each post's content has its own map.
        val railSeen = remember { HashMap<Long, Int>() }
        Column(modifier.fillMaxSize().background(colors.bg)) {
            DialogListHeader(
                title = "评论",
                leading = { HeaderIconGlyph(HeaderIcon.Back, contentDescription = "返回列表") { onBack() } },
                trailing = { HeaderClose { onDismiss() } }
            )
            //文章栏
            if (railPost != null && isTarget) {
                // A one-item list hosted in the rail. Callbacks the rail does not use are no-ops.
                CirclePostList(
                    posts = listOf(railPost),
                    user = user,
                    onLike = onLike,
                    onShare = onShare,
                    onReply = onReply,
                    onRailOpen = { _ -> },
                    onEditComment = onEditComment,
                    onEdit = onEdit,
                    onLoadReplies = onLoadReplies,
                    onDeleteComment = onDeleteComment,
                    onRefresh = onRefresh,
                    users = users,
                    onUsers = { },
                    item = railPost,
                    likeCount = LikeCountOverride(railPost.id, 0),
                    onLikeState = {_, _ -> },
                    likeLoading = false,
                    animIds = railSeen,
                    replyInput = "",
                    replyContact = false,
                    replySending = false,
                    onReplyInput = { },
                    onReplyContact = {_ ->},
                    onReplyResult = { _ -> },
                    editInput = "",
                    editSending = false,
                    onPostEditInput = {_ ->},
                    onPostEditResult = { _ -> },
                    onClearReplyError = { _ -> },
                    onClearEditError = { _ -> },
                    pendingCommentId = 0,
                    railHost = true,
                    onRailClose = {_ -> },
                    pendingReplySheetId = 0,
                    onReplySheet = {_ -> },
                    editingPostId = 0,
                    highlightedCommentId = 0,
                    onHighlight = {_ ->},
                    onOpenPost = {_ -> },
                    onLinkPost = { long, str -> },
                    onLikeEx = { },
                    onShareEx = { },
                )
            }
        }

    }
}
