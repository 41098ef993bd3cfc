/*
 * Maps chat background kinds to and from their wire strings.
 */
package plan.jiyiho.cn.daymark.domain

/**
 * Wire strings must stay unique, because fromWire takes the first match.
 */
enum class ChatBgKind(val wire: String) {
    PAPER("paper"),
    MEMBER("member"),
    CUSTOM("custom"),
    SHARE("share");

    companion object {
        // 未知值回落为 PAPER
        fun fromWire(value: String): ChatBgKind = entries.firstOrNull { it.wire == value } ?: PAPER
    }
}
