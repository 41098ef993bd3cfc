package plan.jiyiho.cn.daymark.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import plan.jiyiho.cn.daymark.domain.AccountUser
import plan.jiyiho.cn.daymark.domain.CircleComment
import plan.jiyiho.cn.daymark.domain.CirclePost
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
import plan.jiyiho.cn.daymark.ui.theme.DaymarkFonts
import plan.jiyiho.cn.daymark.ui.theme.LocalDaymark

@Composable
private fun PostBlock(
    post: CirclePost,
    now: Long,
    viewer: AccountUser?,
    comments: List<CircleComment>?,
    commentsLoading: Boolean,
    commentsError: String?,
    users: List<AccountUser>,
    onLoadMoreComments: () -> Unit,
    /** 评论区是否展开。展开时点帖子正文不再跳详情。 */
    commentsOpen: Boolean,
    /** Draws the card border in ink0 instead of the feed line color. */
    highlighted: Boolean = false,
    onLikeClick: () -> Unit,
    onCommentClick: () -> Unit,
    onOpenComments: () -> Unit,
    onSubmitComment: (String, Long?, (String) -> Unit) -> Unit,
    onLikeComment: (Long) -> Unit,
    onReplyComment: (Long, String) -> Unit,
    onSubmitCommentEdit: (Long, String, (String) -> Unit) -> Unit,
    onDeleteComment: (Long, (String) -> Unit) -> Unit,
    onPostClick: () -> Unit,
    onRequestEdit: (CircleComment) -> Unit,
    isBlocked: (Long) -> Boolean,
    isHidden: (Long) -> Boolean,
    onUnblockAuthor: (Long) -> Unit,
    onCancelCommentEdit: () -> Unit,
    onOpenThread: () -> Unit,
    onAuthorClick: () -> Unit,
    onOpenUser: (Long) -> Unit,
    onFollowClick: () -> Unit,
    onPostLongClick: () -> Unit,
    modifier: Modifier,
) {
    val colors = LocalDaymark.current
    val softTick = rememberSoftTick()
    // One interaction source drives the card's press scale and is kept across recompositions.
    val halt = remember { MutableInteractionSource() }
    val shape = RoundedCornerShape(feedCardRadius)
    // Region + relative time joined by " · ", blank parts dropped.
    val department = remember(post.region, post.createdAt, now) {
        listOf(
            post.region,
            relative(post.createdAt, now)
        )
            .filter(String::isNotBlank)
            .joinToString(" · ")
    }
    // This is read fresh on every composition, not remembered, so unblocking takes effect on the
    // next recomposition.
    val isAuthorBlocked = isBlocked(post.author.id)
    // Drops comments whose authors are hidden and keeps null as null, so "not loaded yet" stays
    // distinct from "loaded but empty". It is keyed on the isHidden lambda itself, so a new lambda
    // instance on each recomposition reruns the filter.
    val garage = remember(isHidden, comments) { comments?.filterNot { isHidden(it.author.id) } }

    val absorbedChoice = modifier
        .fillMaxWidth()
        .clip(shape)
        .background(colors.paper1)
        .border(1.dp, if (highlighted) colors.ink0 else feedCardLine(), shape)
    // Tapping opens the post only for a signed-in viewer whose author isn't blocked. Otherwise no
    // click handler is passed. The whole press target is disabled while comments are open, so taps
    // inside the expanded thread don't fall through to the card.
    val compilerMessage =
        pressableLong(
            modifier = absorbedChoice,
            source = halt,
            pressScale = 0.99f,
            enabled = !commentsOpen,
            onClick = if (viewer != null && !isAuthorBlocked) onPostClick else null,
            onLongClick = {
                onPostLongClick()
            },
        )
            .padding(feedCardPadding)

    Column(
        modifier = compilerMessage,
    ) {
        // For a blocked author, only the strip and the author row are drawn. Body, actions and the
        // comment thread are all skipped by the check below.
        if (isAuthorBlocked) {
            BlockedStrip(
                name = post.author.username,
                onUnblock = { onUnblockAuthor(post.author.id) }
            )
            Spacer(Modifier.height(10.dp))
        }
        PostAuthorRow(
            author = post.author,
            meta = department,
            viewer = viewer,
            onClick = onAuthorClick,
            onFollowClick = onFollowClick,
        )
        if (!isAuthorBlocked) {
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
                // Blocks take precedence, and body is ignored whenever hasBlocks is true. The top
                // gap shrinks from 10.dp to 7.dp when a title sits above.
                if (post.hasBlocks) {
                    // Story posts: the first three non-blank blocks.
                    BlockBody(
                        blocks = post.blocks.filter { !it.isBlank() }.take(3),
                        images = post.images,
                        blockImages = post.blockImages,
                        interactive = true,
                        maxLines = 4,
                        modifier = Modifier.padding(top = if (post.title.isBlank()) 10.dp else 7.dp)
                    )
                } else if (post.body.isNotBlank()) {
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
                post.event?.let { shared ->
                    val sharedEvent =
                        remember(shared) {
                            // The id is derived from the post, so post 42 yields "shared-42". The
                            // cache is keyed only on shared, so a change to post.id with the same
                            // shared event keeps the old id.
                            shared.toEvent("shared-${post.id}")
                        }
                    // This is not remembered, so timing follows each new now value.
                    val timing =
                        TimingCalculator.of(sharedEvent, now)
                    val interactive =
                        rememberRemotePhoto(post.cardPhotoUrl)
                    val absorbChoice = shared.cardAsCard
                    val serie = shared.cardPhotoBlur
                    EventCard(
                        event = sharedEvent,
                        timing = timing,
                        pinned = false,
                        onDelete = null,
                        modifier = Modifier.padding(top = 10.dp),
                        cardPhoto = interactive,
                        cardAsCard = absorbChoice,
                        cardPhotoBlur = serie,
                    )
                }
            }
            PostActionRow(
                liked = post.liked,
                likes = post.likeCount,
                comments = post.commentCount,
                onLike = {
                    softTick()
                    onLikeClick()
                },
                onComment = onCommentClick,
                isExpanded = commentsOpen,
                isInteractive = true,
                modifier = Modifier.padding(top = 10.dp),
            )
            // The exit spring is stiffer and its fade shorter (140 ms against 180 ms), so
            // collapsing feels quicker than expanding.
            AnimatedVisibility(
                visible = commentsOpen,
                enter = expandVertically(
                    animationSpec = spring(dampingRatio = 0.82f, stiffness = 500f),
                ) + fadeIn(tween(durationMillis = 180)),
                exit = shrinkVertically(
                    animationSpec = spring(dampingRatio = 0.9f, stiffness = 700f),
                ) + fadeOut(tween(durationMillis = 140)),
            ) {
                // All arguments are positional, and several neighbours share a lambda type.
                // Reordering CommentThread's parameters would compile but swap callbacks. The
                // filtered list is passed here, not the raw comments.
                CommentThread(
                    garage,
                    now,
                    viewer,
                    commentsLoading,
                    commentsError,
                    users,
                    onLoadMoreComments,
                    onOpenComments,
                    onSubmitComment,
                    onCancelCommentEdit,
                    onOpenThread,
                    onOpenUser,
                    onLikeComment,
                    onReplyComment,
                    onSubmitCommentEdit,
                    onDeleteComment,
                    { comment -> onRequestEdit(comment) },
                    2,
                    onPostLongClick,
                )
            }
        }
    }
}
