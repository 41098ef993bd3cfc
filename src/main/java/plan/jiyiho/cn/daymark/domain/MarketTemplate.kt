/*
 * Holds one template listing's access, pricing, counters, author and config preview. Every field
 * has a default, so a partly filled record still builds. The getters derive the author flag and a
 * display identifier from the stored fields.
 */
package plan.jiyiho.cn.daymark.domain

data class MarketTemplate(
    val id: Long = 0L,
    val title: String = "",
    val groupKey: String = "",
    val layout: String = "hero",
    val access: String = "",
    val accessLabel: String = "",
    val accessState: TemplateAccessState = TemplateAccessState(),
    val trialDays: Int = 0,
    val price: Int = 0,
    val subscribeDays: Int = 0,
    val memberFree: Boolean = false,
    val status: String = "",
    val officialKey: String = "",
    val isOfficial: Boolean = false,
    val sortOrder: Int = 0,
    val rejectReason: String = "",
    val downloads: Int = 0,
    val uses: Int = 0,
    val collects: Int = 0,
    val collected: Boolean = false,
    val collectAmount: Int = 0,
    val createdAt: Long = 0L,
    val updatedAt: Long = 0L,
    val author: TemplateAuthor = TemplateAuthor(),
    val config: TemplateConfigPreview = TemplateConfigPreview.EMPTY,
    val file: String? = null,
) {
    val isOfficialAuthor: Boolean get() = author.official
    /**
     * Uses officialKey when it has non-whitespace text. Otherwise it puts the prefix before the
     * numeric id, so id 42 with a blank key shows as S42.
     */
    val displayId: String
        get() = if (officialKey.isBlank()) "$SERVER_ID_PREFIX$id" else officialKey

    companion object {
        const val SERVER_ID_PREFIX = "S"
    }
}
