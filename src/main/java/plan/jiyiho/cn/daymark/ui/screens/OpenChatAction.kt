/*
 * Click callback holding a chat-opening function and a conversation; invoking it passes the
 * conversation's user to that function.
 */
package plan.jiyiho.cn.daymark.ui.screens

import plan.jiyiho.cn.daymark.domain.AccountUser
import plan.jiyiho.cn.daymark.domain.Conversation

/** Opens the chat with the conversation's peer. */
internal class OpenChatAction(
    private val onOpenChat: (AccountUser) -> Unit,
    private val conversation: Conversation,
) : () -> Unit {
    override fun invoke() = onOpenChat(conversation.user)
}
