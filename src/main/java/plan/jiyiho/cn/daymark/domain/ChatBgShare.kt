/*
 * Records one chat background share between two users, with two flags derived from its status
 * text.
 */
package plan.jiyiho.cn.daymark.domain

data class ChatBgShare(
    val id: Long,
    val messageId: Long,
    val fromId: Long,
    val toId: Long,
    val status: String,
    val imageName: String,
    val image: String,
    val createdAt: Long,
    val updatedAt: Long
) {
    /**
     * Matches only the exact lowercase text; any other status makes both flags false.
     */
    val pending: Boolean get() = status == "pending"
    val accepted: Boolean get() = status == "accepted"
}
