package plan.jiyiho.cn.daymark.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import plan.jiyiho.cn.daymark.domain.Author
import plan.jiyiho.cn.daymark.domain.CircleComment
import plan.jiyiho.cn.daymark.domain.CirclePost
import plan.jiyiho.cn.daymark.ui.components.pressable
import plan.jiyiho.cn.daymark.ui.theme.LocalDaymark

// Clicking the already selected post clears the selection; otherwise the post is selected and loaded.
private fun CirclePost.togglePostSelection(
    onSelect: (Long, Boolean) -> Unit,
    selectedPostId: MutableState<Long?>,
) {
    val q = selectedPostId.value
    // A null selection never equals an id, so the first click always selects; clearing the
    // selection does not call onSelect.
    if (q != null && q == id) selectedPostId.value = null else {
        selectedPostId.value = id
        onSelect(id, false)
    }
}

/**
 * This passes true as the second argument, while both selection paths pass false.
 */
private fun CirclePost.onLikeClick(onLike: (Long, Boolean) -> Unit) = onLike(id, true)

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
 * This passes only the author's id; onAuthorClick below passes the whole Author.
 */
private fun CirclePost.onAuthorIdClick(onAuthorClick: (Long) -> Unit) = onAuthorClick(author.id)

private fun CirclePost.onAuthorClick(onAuthorClick: (Author) -> Unit) = onAuthorClick(author)

private fun CirclePost.onPostIdClick(onPostClick: (Long) -> Unit) = onPostClick(id)

private fun CirclePost.onPostDetailOpened(
    onSelect: (Long, Boolean) -> Unit,
    selectedPostId: MutableState<Long?>,
) {
    // Opening the detail view always selects the post, never clears it, and calls onSelect again
    // even when this post is already selected.
    selectedPostId.value = id
    onSelect(id, false)
}

@Composable
private fun InlineRetry(message: String, onRetry: () -> Unit) {
    val c = LocalDaymark.current
    val src = remember { MutableInteractionSource() }
    Row(
        Modifier.fillMaxWidth().padding(bottom = 12.dp).background(c.paper1, RoundedCornerShape(14.dp))
            .border(1.dp, c.line, RoundedCornerShape(14.dp)).padding(start = 14.dp, end = 6.dp, top = 8.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight gives the message the leftover width, so a long message wraps instead of pushing
        // the retry label out of the row.
        Text(message, color = c.ink2, fontSize = 12.sp, modifier = Modifier.weight(1f))
        Text(
            "重试", color = c.ink0, fontSize = 12.sp, fontWeight = FontWeight.Medium,
            modifier = Modifier.clip(CircleShape).pressable(src, onClick = { onRetry() }).padding(horizontal = 10.dp, vertical = 6.dp),
        )
    }
}
