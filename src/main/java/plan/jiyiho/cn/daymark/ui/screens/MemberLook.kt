package plan.jiyiho.cn.daymark.ui.screens

/**
 * 徽页成员风格。
 * <p>永久 / 期限 = 金框；待 = 虚框。
 */
internal enum class MemberLook {
    PERMANENT,
    UNTIL,
    /**
     * WAITING is the only dashed style; READING and OFF are neither gold nor dashed.
     */
    WAITING,
    READING,
    OFF;

    /** 该风格是否用金色描边 + 暗金字。 */
    val gold: Boolean get() = this == PERMANENT || this == UNTIL

    /** 该风格是否用虚线描边。 */
    val dashed: Boolean get() = this == WAITING
}
