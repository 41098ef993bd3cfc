package plan.jiyiho.cn.daymark.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import plan.jiyiho.cn.daymark.domain.AccountUser
import plan.jiyiho.cn.daymark.domain.CirclePost
import plan.jiyiho.cn.daymark.domain.TimingCalculator
import plan.jiyiho.cn.daymark.ui.components.BlockBody
import plan.jiyiho.cn.daymark.ui.components.EventCard
import plan.jiyiho.cn.daymark.ui.components.TagChips
import plan.jiyiho.cn.daymark.ui.components.PostImages
import plan.jiyiho.cn.daymark.ui.components.TagTone
import plan.jiyiho.cn.daymark.ui.components.feedCardLine
import plan.jiyiho.cn.daymark.ui.components.feedCardPadding
import plan.jiyiho.cn.daymark.ui.components.rememberRemotePhoto
import plan.jiyiho.cn.daymark.ui.theme.DaymarkColors
import plan.jiyiho.cn.daymark.ui.theme.DaymarkFonts

@Composable
private fun DetailCard(
    post: CirclePost,
    user: AccountUser?,
    now: Long,
    shape: RoundedCornerShape,
    colors: DaymarkColors,
    modifier: Modifier = Modifier,
    onOpenAuthor: (String) -> Unit,
    onMessage: (AccountUser) -> Unit,
    onImageClick: (Int) -> Unit,
    onLoginToLike: () -> Unit,
    onToggleLike: (String) -> Unit,
) {
    // Clip comes before background so the paper fill follows the rounded shape. Padding comes last
    // so content sits inside the border.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(colors.paper1)
            .border(1.dp, feedCardLine(), shape)
            .padding(feedCardPadding),
    ) {
        // Blank parts are dropped before joining, so a missing region or empty relative time
        // leaves no stray " · ". With both present the line reads "<region> · <relative time>".
        DetailMasthead(
            author = post.author,
            meta = listOf(
                post.region,
                relative(post.createdAt, now),
            ).filter { it.isNotBlank() }.joinToString(" · "),
            currentUser = user,
            views = post.views,
            pinned = post.pinned,
            onAuthor = { onOpenAuthor(post.author.id) },
            onMore = { onMessage(post.author) },
        )

        // The title and its gold underline appear only together, and only for a non-blank title.
        if (post.title.isNotBlank()) {
            Text(
                post.title,
                modifier = Modifier.padding(top = 18.dp),
                color = colors.ink0,
                fontFamily = DaymarkFonts.display,
                fontSize = 22.sp,
                lineHeight = 31.sp,
                fontWeight = FontWeight.Medium,
            )
            // 标题下的金色短线
            Box(
                Modifier
                    .padding(top = 11.dp)
                    .size(width = 46.dp, height = 3.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(colors.goldFill),
            )
        }

        // Blocks win over the plain body, and body text shows only when the post has no blocks.
        // Without a title the gap above is 12.dp, otherwise 16.dp for blocks and 14.dp for body.
        if (post.hasBlocks) {
            BlockBody(
                blocks = post.blocks,
                images = post.images,
                modifier = Modifier.padding(top = if (post.title.isBlank()) 12.dp else 16.dp),
                blockImages = post.blockImages,
                onImageClick = onImageClick,
                fullWidthMode = true,
            )
        } else if (post.body.isNotBlank()) {
            Text(
                post.body,
                modifier = Modifier.padding(top = if (post.title.isBlank()) 12.dp else 14.dp),
                color = colors.ink0,
                fontSize = 15.sp,
                lineHeight = 27.sp,
            )
        }

        if (post.tags.isNotEmpty()) {
            TagChips(
                tags = post.tags,
                modifier = Modifier.padding(top = 12.dp),
                tone = TagTone.Gold,
            )
        }

        if (post.extraImages.isNotEmpty()) {
            PostImages(
                imageIds = post.extraImages,
                modifier = Modifier.padding(top = 12.dp),
                hero = true,
                onImageClick = onImageClick,
            )
        }

        // 纪念事件卡片
        post.event?.let { memorial ->
            val event = remember(memorial) { memorial.toEvent("shared-${post.id}") }
            // Timing is not remembered, so it is recomputed from now on every recomposition. The
            // event is remembered per memorial, with the id "shared-<post id>".
            val eventTiming = TimingCalculator.of(event, now)
            val photo = rememberRemotePhoto(post.cardPhotoUrl)
            EventCard(
                event = event,
                timing = eventTiming,
                onLight = true,
                sharedElement = null,
                modifier = Modifier.padding(top = 14.dp),
                photo = photo,
                asCard = memorial.cardAsCard,
                cardPhotoBlur = memorial.cardPhotoBlur,
            )
        }

        // A viewer who is not signed in (user == null) is sent to login instead of toggling the
        // like.
        DetailActionBar(
            liked = post.liked,
            likeCount = post.likeCount,
            commentCount = post.commentCount,
            views = post.views,
            onAction = { if (user == null) onLoginToLike() else onToggleLike(post.id) },
            modifier = Modifier.padding(top = 18.dp),
        )
    }
}

/**
 * Emits the head and the list directly, so they take the caller's layout.
 */
@Composable
private fun CommentsSection(
    post: CirclePost,
    user: AccountUser?,
    sessionToken: String?,
    // comments 为 null 时条数取帖子的评论数
    comments: List<CircleComment>?,
    now: Long,
    analyticsEnabled: Boolean,
    threadState: CommentThreadState,
    favorites: List<CircleComment>,
    onRefreshFavorites: () -> Unit,
    onShowComposer: (Boolean) -> Unit,
    onHideSelf: () -> Unit,
    onLoginToComment: () -> Unit,
    onToggleLike: (String) -> Unit,
    onOpenAuthor: (AccountUser) -> Unit,
    onFavorite: (String, String) -> Unit,
    onEditComment: (String, String, String?) -> Unit,
    onCommentSaveFailed: (String, String) -> Unit,
    onDeleteComment: (String) -> Unit,
) {
    // When comments is null the head falls back to post.commentCount. An empty list shows "0 条".
    DetailCommentHead("${comments?.size ?: post.commentCount} 条")
    // The composer is always opened with true here.
    CommentList(
        comments = comments,
        user = user,
        hideRestDividerWithoutAuthor = true,
        now = now,
        analyticsEnabled = analyticsEnabled,
        sessionToken = sessionToken,
        threadState = threadState,
        favorites = favorites,
        onRefreshFavorites = onRefreshFavorites,
        onShowComposer = { onShowComposer(true) },
        onHideSelf = onHideSelf,
        onLoginToComment = onLoginToComment,
        onToggleLike = onToggleLike,
        onOpenAuthor = onOpenAuthor,
        onFavorite = onFavorite,
        onEditComment = onEditComment,
        onCommentSaveFailed = onCommentSaveFailed,
        onDeleteComment = onDeleteComment,
    )
}
