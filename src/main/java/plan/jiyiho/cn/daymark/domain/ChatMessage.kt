/*
 * Holds one chat message, including attachment, reaction and upload fields, and derives a one-line
 * preview string from whichever content it carries.
 */
package plan.jiyiho.cn.daymark.domain

data class ChatMessage(
    val id: Long,
    val localId: String,
    val fromId: Long,
    val toId: Long,
    val body: String,
    val createdAt: Long,
    val read: Boolean = false,
    val state: MessageState = MessageState.SENT,
    val postId: Long? = null,
    val post: CirclePost? = null,
    val recalled: Boolean = false,
    val image: String? = null,
    val images: List<String> = emptyList(),
    val moment: ChatMoment? = null,
    val reactions: List<MessageReaction> = emptyList(),
    val bgShare: ChatBgShare? = null,
    val localImage: String? = null,
    val localImages: List<String> = emptyList(),
    val uploadProgress: Float? = null,
) {
    val preview: String get() {
        if (recalled) return "撤回了一条消息"
        // The first matching branch wins, so a message with both an image and a moment previews
        // only as the image tag; attachment branches leave rest empty.
        val (tag, rest) = when {
            bgShare != null    -> "[聊天背景]" to ""
            image != null      -> "[图片]"    to ""
            images.isNotEmpty() -> "[图片]"  to ""
            localImages.isNotEmpty() -> "[图片]" to ""
            moment != null     -> "[时刻]"    to moment.title
            post != null       -> "[动态]"    to post.title.ifBlank { post.body }
            postId != null     -> "[动态]"    to ""
            else               -> ""          to body
        }
        // A blank rest falls back to the body, so an image with body "hi" yields the tag, a space,
        // then "hi".
        val text = rest.ifBlank { body }.trim()
        return when {
            tag.isBlank()  -> text
            text.isBlank() -> tag
            else           -> "$tag $text"
        }
    }
}
