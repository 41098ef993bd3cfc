package plan.jiyiho.cn.daymark.ui.screens

import plan.jiyiho.cn.daymark.domain.ChatMessage

/** One row in the rendered transcript — a bubble, an album, or a day break. */
internal sealed interface ChatEntry {
    /**
     * Kind prefixes keep day, bubble and album keys from colliding.
     */
    val key: String

    data class Day(val label: String) : ChatEntry {
        override val key get() = "day-$label"
    }

    data class Bubble(val message: ChatMessage) : ChatEntry {
        override val key get() = "msg-${message.localId}"
    }

    data class Album(val messages: List<ChatMessage>) : ChatEntry {
        /**
         * first() throws on an empty list, so an Album needs at least one message.
         */
        override val key get() = "album-${messages.first().localId}"
    }
}
