package plan.jiyiho.cn.daymark.ui.screens

import plan.jiyiho.cn.daymark.domain.EventMode
import plan.jiyiho.cn.daymark.domain.MediaItem
import plan.jiyiho.cn.daymark.domain.TemplateConfig

/** 编辑器各字段的快照。 */
internal data class EditorBaseline(
    val title: String,
    val mode: EventMode,
    val targetAt: Long,
    val allDay: Boolean,
    val templateId: String,
    val config: TemplateConfig,
    val notes: String,
    val remindDays: Int,
    val repeatFreq: String,
    val cover: MediaItem?,
    val coverAsCard: Boolean,
)
