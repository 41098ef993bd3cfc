/*
 * Describes one media file linked to an event by eventId; kind defaults to cover.
 */
package plan.jiyiho.cn.daymark.domain

data class MediaItem(
    val id: String,
    val eventId: String,
    val relativePath: String,
    val width: Int,
    val height: Int,
    val byteSize: Long,
    val createdAt: Long,
    val kind: String = "cover",
)
