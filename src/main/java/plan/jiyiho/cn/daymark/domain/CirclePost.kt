package plan.jiyiho.cn.daymark.domain

/**
 * 社区动态。
 *  - 含图片、话题标签、可选关联事件（EventSnapshot）；
 *  - 关联事件时，可在 images 中按事件封面名取出封面图。
 */
data class CirclePost(
    val id: Long,
    val title: String = "",
    val body: String,
    val author: AccountUser,
    /** 关联事件（可空）。 */
    val event: EventSnapshot? = null,
    val tags: List<String> = emptyList(),
    /** 图片 URL（可含事件封面图）。 */
    val images: List<String> = emptyList(),
    val region: String = "",
    val liked: Boolean = false,
    val likeCount: Int = 0,
    val commentCount: Int = 0,
    val createdAt: Long = 0,
    /** 最近编辑时间，未编辑则为 0。 */
    val editedAt: Long = 0,
    val views: Int = 0,
    /** 是否置顶。 */
    val pinned: Boolean = false,
    /** 是否精选。 */
    val featured: Boolean = false,
    /** 是否上「热」榜。 */
    val hot: Boolean = false,
    /** 富文本块。 */
    val blocks: List<PostBlock> = emptyList(),
    /** blockName → 图片 URL 解析表。 */
    val blockImages: Map<String, String> = emptyMap(),
    /** 报告 HTML 版本（可空）。 */
    val htmlReport: HtmlReport? = null,
) {
    val hasBlocks get() = blocks.isNotEmpty()
    /** 是否有可展示的文本内容（标题或正文或 blocks 任一非空）。 */
    val hasText get() = title.isNotBlank() || body.isNotBlank() || blocks.isNotEmpty()
    /** 关联事件封面图：在 images 中命中 event.cardPhoto 名字时取出，否则 null。 */
    val cardPhotoUrl: String? get() {
        // Without an event or a cover name there is no cover, and thumbImages keeps every image.
        val name = event?.cardPhoto ?: return null
        // Substring match, so the first URL containing the name wins; thumbImages drops only URLs
        // equal to this one, so other matching URLs stay.
        return images.firstOrNull { it.contains(name) }
    }
    /** 除封面图外的图片。 */
    val thumbImages: List<String> get() = images.filter { it != cardPhotoUrl }
    /** 剔除已被 img 类型 blocks 引用的缩略图。 */
    val extraImages: List<String> get() = thumbImages.filter { img ->
        blocks.none { it.type == "img" && it.name.isNotBlank() && img.contains(it.name) }
    }
    /** 按图片占位名取图 URL：优先用 blockImages 直映；无则按名子串在 images 中查找。 */
    fun imageUrlFor(name: String): String? {
        // Blank names never resolve; they are rejected before either lookup.
        if (name.isBlank()) return null
        // An exact blockImages entry takes precedence over the substring search in images.
        blockImages[name]?.let { return it }
        return images.firstOrNull { it.contains(name) }
    }
}
