package plan.jiyiho.cn.daymark.ui.screens

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import plan.jiyiho.cn.daymark.domain.AccountUser
import plan.jiyiho.cn.daymark.domain.CircleComment
import plan.jiyiho.cn.daymark.domain.CirclePost
import plan.jiyiho.cn.daymark.ui.components.FieldLabel
import plan.jiyiho.cn.daymark.ui.components.GhostButton
import plan.jiyiho.cn.daymark.ui.icons.DaymarkIcons
import plan.jiyiho.cn.daymark.ui.theme.DaymarkColors
import plan.jiyiho.cn.daymark.ui.theme.DaymarkFonts

// Content of the rail for one thread key: either the home state or the comments of the opened post.
@Composable
private fun CircleRailContent(
  animatedScope: AnimatedContentScope,
  threadKey: Long?,
  holds: SnapshotStateMap<Long, RailThreadHold>,
  post: CirclePost?,
  comments: List<CircleComment>,
  commentsLoading: Boolean,
  commentsError: String?,
  modifier: Modifier,
  topPosts: List<CirclePost>,
  now: Long,
  user: AccountUser?,
  mentionUsers: List<AccountUser>,
  onLike: () -> Unit,
  onDislike: () -> Unit,
  onSeedEdit: () -> Unit,
  onFavorite: () -> Unit,
  onFollowUser: (AccountUser) -> Unit,
  onMentionClick: (String) -> Unit,
  onToggleCommentLike: (CircleComment, Boolean) -> Unit,
  onReplyComment: (CircleComment, String, List<AccountUser>) -> Unit,
  onEditComment: (CircleComment, String) -> Unit,
  onDeleteComment: (CircleComment) -> Unit,
  onSendComment: (String, CircleComment?, List<AccountUser>) -> Unit,
  onTopPostClick: (CirclePost) -> Unit,
  colors: DaymarkColors,
  onCollapse: () -> Unit,
) = with(animatedScope) {
  // Keying on the thread drops the remembered composer state and scroll position whenever the
  // opened thread changes, so a half-written reply or scroll offset never carries over to another
  // post.
  key(threadKey) {
    // A held entry for this key wins over the live arguments; without one, a hold is rebuilt from
    // the current post and comment arguments on each composition. Everything below reads the hold,
    // never the raw arguments.
    val hold = holds[threadKey] ?: RailThreadHold(post, comments, commentsLoading, commentsError)
    val holdPost = hold.post
    val commentState = rememberCommentThreadState()
    val scrollState = rememberScrollState()
    Column(
      modifier = modifier,
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
    ) {
      // A null post means no thread is open, so the rail shows the most-discussed posts and a hint
      // instead of comments.
      if (holdPost == null) {
        Spacer(modifier = Modifier.height(14.dp))
        FieldLabel("聊得最多的几条")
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
            // The name stays on one line with an ellipsis, so a long username cannot wrap and
            // crowd the collapse button beside it.
            Text(
              text = "${holdPost.author.username} 的这条",
              color = colors.ink0,
              fontSize = 13.sp,
              fontWeight = FontWeight.SemiBold,
              overflow = TextOverflow.Ellipsis,
              softWrap = false,
              maxLines = 1,
            )
            // This count comes from the post itself, so it can differ from how many comments are
            // loaded in the list.
            Text(
              text = "${holdPost.commentCount} 条评论",
              modifier = Modifier.padding(top = 2.dp),
              color = colors.ink3,
              fontSize = 11.sp,
              fontFamily = DaymarkFonts.mono,
            )
          }
          GhostButton("收起", onClick = onCollapse, height = 32.dp)
        }
        // The list scrolls on its own and takes the height left after the header and composer.
        // This keeps the composer below the list instead of scrolling away with it.
        CommentList(
          hold.comments,
          now,
          user,
          hold.commentsLoading,
          hold.commentsError,
          commentState,
          mentionUsers,
          onLike,
          onDislike,
          onSeedEdit,
          onFavorite,
          onFollowUser,
          onMentionClick,
          onToggleCommentLike,
          onReplyComment,
          onEditComment,
          onDeleteComment,
          railStyle = true,
          modifier = Modifier
            .weight(1f)
            .verticalScroll(scrollState),
        )
        // The composer gets the same commentState as the list above, so both work on one shared
        // state for this thread.
        CommentComposer(
          state = commentState,
          currentUser = user,
          mentionUsers = mentionUsers,
          onSendComment = onSendComment,
          onSeedEdit = onSeedEdit,
          railStyle = true,
          modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp, bottom = 10.dp),
        )
      }
    }
  }
}

// A row of the rail's home state: one of the most-discussed posts.
@Composable
private fun RailHotRow(post: CirclePost, onClick: () -> Unit) {
  Column(
    modifier = Modifier
      .fillMaxWidth()
      .clickable(onClick = onClick)
      .padding(start = 8.dp, end = 8.dp, top = 9.dp, bottom = 9.dp),
  ) {
    Text(
      text = "@${post.author.username} · ${postListLabel(post)}",
      color = colors.ink3,
      fontSize = 11.sp,
      overflow = TextOverflow.Ellipsis,
      softWrap = false,
      maxLines = 1,
    )
    Spacer(modifier = Modifier.height(4.dp))
    // Quoted posts reuse the quote block with an empty open action and no action label.
    if (post.quoted) QuotedBlock(
      post = post,
      colors = colors,
      onOpenQuoted = {},
      quotedActionLabel = null,
    )
    else Text(
      text = circleSourceWithoutTrailingTag(post.body),
      color = colors.ink0,
      fontSize = 11.5.sp,
      lineHeight = 16.sp,
      overflow = TextOverflow.Ellipsis,
      maxLines = 2,
    )
    // A single line keeps each row the same height.
    Text(
      text = post.commentCount.toString() + " 条评论",
      modifier = Modifier.padding(top = 2.dp),
      color = colors.ink3,
      fontSize = 10.5.sp,
      fontFamily = DaymarkFonts.mono,
    )
  }
}
