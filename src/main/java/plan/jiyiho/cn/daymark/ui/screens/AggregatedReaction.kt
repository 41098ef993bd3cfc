/*
 * Holds one emoji's reaction count on a message, plus a mine flag.
 */
package plan.jiyiho.cn.daymark.ui.screens

import plan.jiyiho.cn.daymark.domain.ChatMessage

internal data class AggregatedReaction(val emoji: String, val count: Int, val mine: Boolean, val message: ChatMessage)
