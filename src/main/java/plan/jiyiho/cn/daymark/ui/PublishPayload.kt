package plan.jiyiho.cn.daymark.ui

import plan.jiyiho.cn.daymark.domain.DaymarkEvent
import plan.jiyiho.cn.daymark.domain.PostBlock

/** 一次发动态的载荷。 */
internal data class PublishPayload(
    val title: String,
    val body: String,
    val tags: List<String>,
    val event: DaymarkEvent?,
    val blocks: List<PostBlock> = emptyList(),
    val html: String? = null
)
