/*
 * An outbox entry holding an event's operation and JSON payload.
 */
package plan.jiyiho.cn.daymark.data

data class PendingChange(val outboxId: Long, val eventId: String, val op: String, val payloadJson: String)
