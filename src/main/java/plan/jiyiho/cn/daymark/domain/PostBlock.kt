package plan.jiyiho.cn.daymark.domain

/**
 * One block of the composable post body. Every block has a `type`; only the
 * fields that type uses carry data.
 */
data class PostBlock(
    /** One of PostBlockTypes.ALL. */
    val type: String,
    /** Text of a textual block. */
    val text: String = "",
    /** img: the uploaded image name. moment: the moment's name. */
    val name: String = "",
    /** moment only. */
    val dir: String = "",
    /** moment only. */
    val n: String = "",
    /** moment only. */
    val unit: String = "",
) {
    /** Whether this block's type is one that carries text. */
    val carriesText: Boolean get() = type in PostBlockTypes.TEXTUAL

    /** Whether this block holds no content yet (an unfilled block in progress). */
    val isBlank: Boolean
        get() = when {
            // A text block holding only whitespace counts as blank, which matches the trim applied
            // when saving.
            carriesText -> text.isBlank()
            // An image block stays blank until it has a name, so an unpicked image is neither
            // saved nor validated.
            type == "img" -> name.isBlank()
            // A moment block is blank only when both its name and n are blank.
            type == "moment" -> name.isBlank() && n.isBlank()
            else -> false
        }
}
