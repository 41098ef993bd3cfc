/*
 * Holds the part of an event that is carried as a snapshot: title, timing and appearance. from
 * builds a snapshot from a DaymarkEvent, and toEvent turns it back into an event.
 */
package plan.jiyiho.cn.daymark.domain

/** 事件快照：标题、时间与外观。 */
data class EventSnapshot(
    val title: String,
    val mode: EventMode,
    val targetAt: Long,
    val allDay: Boolean,
    val palette: Palette,
    val font: String,
    val layout: String,
    val timezone: String = "",
    val recurrence: Recurrence? = null,
    val cardPhoto: String? = null,
    val cardAsCard: Boolean = false,
    val cardPhotoBlur: Int = PHOTO_BLUR_DEFAULT,
    val templateId: String = "",
) {
    /** 按快照还原出一个使用 "shared" 模板的事件。 */
    fun toEvent(key: String): DaymarkEvent = DaymarkEvent(
        id = key, title = title, mode = mode, targetAt = targetAt, timezone = timezone,
        allDay = allDay, recurrence = recurrence, templateId = "shared",
        templateConfig = TemplateConfig(
            templateId = "shared",
            palette = palette,
            font = font,
            layout = layout,
        ),
        createdAt = targetAt, updatedAt = targetAt,
    )

    companion object {
        // from cuts the title to 40 characters and leaves cardPhoto null. toEvent uses only the
        // title, timing, recurrence, palette, font and layout. It takes the key as the id, sets
        // the template to "shared", and stamps createdAt and updatedAt with targetAt.
        fun from(event: DaymarkEvent): EventSnapshot = EventSnapshot(
            title = event.title.take(40), mode = event.mode, targetAt = event.targetAt,
            allDay = event.allDay, palette = event.templateConfig.palette,
            font = event.templateConfig.font, layout = event.templateConfig.layout,
            timezone = event.timezone, recurrence = event.recurrence,
            cardAsCard = event.coverAsCard, cardPhotoBlur = event.cardPhotoBlur,
            templateId = event.templateId,
        )
    }
}
