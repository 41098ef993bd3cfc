/*
 * Lists report reasons, each pairing a stored key with a Chinese display label.
 */
package plan.jiyiho.cn.daymark.domain

/**
 * 举报原因。
 */
enum class ReportReason(val key: String, val label: String) {
    SPAM("spam", "垃圾广告"),
    ABUSE("abuse", "辱骂攻击"),
    HARASS("harass", "骚扰"),
    PRIVACY("privacy", "侵犯隐私"),
    MINOR("minor", "危害未成年人"),
    OTHER("other", "其他"),
}
