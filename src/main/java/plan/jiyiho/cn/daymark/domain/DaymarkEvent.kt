package plan.jiyiho.cn.daymark.domain

/**
 * 纪月事件 = 一张“模板卡片”（时间 + 模板）。
 * - [EventMode.DATE] 日期事件。
 * - [EventMode.PERIODIC] 周期事件。
 *
 * 时间存毫秒时刻 + 时区 id（[timezone]）。
 *
 * 封面：
 * - [coverMediaId] 选中的媒体；[coverAsCard] 决定它作封面还是卡片。
 * - [pagePhotoBlur]：页面背景照片模糊度，0~100，默认 40。
 * - [cardPhotoBlur]：卡片照片模糊度，0~100，默认 40。
 *
 * [remoteId]/[syncState] 记录同步状态，默认 remoteId 为空、syncState 为 local。
 */
data class DaymarkEvent(
    val id: String,
    val title: String,
    val mode: EventMode,
    /** 目标时刻，毫秒。 */
    val targetAt: Long,
    val timezone: String,
    val allDay: Boolean = false,
    /** 反复规则；null = 不重复。 */
    val recurrence: Recurrence? = null,
    val templateId: String,
    val templateConfig: TemplateConfig,
    val coverMediaId: String? = null,
    val coverAsCard: Boolean = false,
    /** 页面背景模糊 0~100。 */
    val pagePhotoBlur: Int = PHOTO_BLUR_DEFAULT,
    /** 卡片照片模糊 0~100。 */
    val cardPhotoBlur: Int = PHOTO_BLUR_DEFAULT,
    val notes: String = "",
    /** 提前提醒天数；-1 = 关。 */
    val remindDays: Int = -1,
    val pinned: Boolean = false,
    val sortOrder: Double = 0.0,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = createdAt,
    val deletedAt: Long? = null,
    val remoteId: String? = null,
    /** 同步状态，默认 local。 */
    val syncState: String = "local",
)
