package plan.jiyiho.cn.daymark.data.account

/** 模板上传：当前可用的限制 */
data class TemplateCreatorLimits(
    val level: Int,
    val accessOptions: List<String>,
    val priceMin: Int?,
    val priceCap: Int?,
    val platformMax: Int?,
    val trialDaysAllowed: List<Int>,
    val subscribeDaysAllowed: List<Int>,
    val member: Boolean,
    val htmlAllowed: Boolean,
    /** 账号卡片规格 */
    val cardSpec: TemplateCardSpec?
)
