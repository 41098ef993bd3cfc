package plan.jiyiho.cn.daymark.domain

/** 一台登录过账号的设备。 */
data class LoginDevice(
    val id: Long,
    val current: Boolean = false,   // 是否当前设备
    val favorite: Boolean = false,  // 是否标记为常用设备
    val label: String = "",
    val platform: String = "",
    val ip: String = "",
    val region: String = "",
    val lastSeenAt: Long = 0L,
    val createdAt: Long = 0L,
)
