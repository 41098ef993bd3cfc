/*
 * Holds one user's profile, flags, follow and block relations, and counters as an immutable value.
 */
package plan.jiyiho.cn.daymark.domain

/**
 * Only id, uid and username are required; every other field falls back to false, zero, an empty
 * string, null, Gender.NONE or REGION_CITY. Equality as a data class covers all fields, so change
 * one field with copy().
 */
data class AccountUser(
    val id: Long,
    val uid: String,
    val username: String,
    val avatar: String? = null,
    val createdAt: Long = 0,
    val member: Boolean = false,
    val beta: Boolean = false,
    val developer: Boolean = false,
    val gender: Gender = Gender.NONE,
    val regionPrivacy: String = REGION_CITY,
    val email: String = "",
    val locked: Boolean = false,
    val official: Boolean = false,
    val admin: Boolean = false,
    val following: Boolean = false,
    val mutual: Boolean = false,
    val blockedByMe: Boolean = false,
    val blockedMe: Boolean = false,
    val postCount: Int = 0,
    val followingCount: Int = 0,
    val followerCount: Int = 0,
    val templateCount: Int = 0,
    val creatorLevel: Int = 0
)
