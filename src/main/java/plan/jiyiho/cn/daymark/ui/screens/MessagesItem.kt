/*
 * Renders a lazy-list row for the conversation at a position, wiring ConversationRow's click to
 * open the chat with that conversation's user.
 */
package plan.jiyiho.cn.daymark.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import plan.jiyiho.cn.daymark.domain.AccountUser
import plan.jiyiho.cn.daymark.domain.Conversation

/** Row for the conversation at [index]; clicking it opens the chat. */
@Composable
internal fun LazyItemScope.MessagesItem(
    index: Int,
    items: List<Conversation>,
    now: Long,
    onOpenChat: (AccountUser) -> Unit,
) {
    val conversation = items[index]
    // Remembered per callback and conversation, so recomposition reuses one action object until
    // either changes.
    val onClick = remember(onOpenChat, conversation) { OpenChatAction(onOpenChat, conversation) }
    ConversationRow(
        conversation,
        now,
        onClick,
    )
}
