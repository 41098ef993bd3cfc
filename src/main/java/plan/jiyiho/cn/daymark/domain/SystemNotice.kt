/*
 * Holds one immutable system notice, whose unread flag defaults to false when omitted.
 */
package plan.jiyiho.cn.daymark.domain

data class SystemNotice(val id: Long, val title: String, val body: String, val createdAt: Long, val unread: Boolean = false)
