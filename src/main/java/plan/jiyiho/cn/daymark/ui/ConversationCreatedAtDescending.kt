/*
 * Orders conversations newest first, comparing the createdAt of each conversation's last entry.
 */
package plan.jiyiho.cn.daymark.ui

import plan.jiyiho.cn.daymark.domain.Conversation

private class ConversationCreatedAtDescending : Comparator<Conversation> {
    override fun compare(a: Conversation, b: Conversation) = b.last.createdAt.compareTo(a.last.createdAt)
}
