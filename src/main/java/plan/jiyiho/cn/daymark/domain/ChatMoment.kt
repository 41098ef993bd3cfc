/*
 * Snapshot of an event shared in chat: from copies the schedule fields of a DaymarkEvent, and
 * toEvent rebuilds an event with a fixed id, shared template, black palette and targetAt as both
 * timestamps.
 */
package plan.jiyiho.cn.daymark.domain

data class ChatMoment(
    val title: String,
    val targetAt: Long,
    val mode: EventMode = EventMode.DATE,
    val allDay: Boolean = false,
    val timezone: String = "",
    val recurrence: Recurrence? = null,
) {
    /** Convert back to a sparse DaymarkEvent. */
    fun toEvent() = DaymarkEvent(
        id = "dm-moment",
        title = title,
        mode = mode,
        targetAt = targetAt,
        timezone = timezone,
        allDay = allDay,
        recurrence = recurrence,
        templateId = "shared",
        templateConfig = TemplateConfig(
            templateId = "shared",
            palette = Palette("#000000", "#000000", "#000000", "#000000", "#000000"),
        ),
        createdAt = targetAt,
        updatedAt = targetAt,
    )

    companion object {
        // Title is trimmed before truncation, so a 50-character title keeps its first 40
        // characters.
        fun from(event: DaymarkEvent) = ChatMoment(
            title = event.title.trim().take(40),
            targetAt = event.targetAt,
            mode = event.mode,
            allDay = event.allDay,
            timezone = event.timezone,
            recurrence = event.recurrence,
        )
    }
}
