package plan.jiyiho.cn.daymark.domain

/**
 * Per-thread personalisation: mute/pin toggles, background and display settings.
 */
data class ChatThreadPrefs(
    val muted: Boolean = false,
    val pinned: Boolean = false,
    val bgKind: ChatBgKind = ChatBgKind.PAPER,
    val bgValue: String = "0",
    val bgUrl: String = "",
    val bgLocal: String = "",
    val immersive: Boolean = false,
    val clearedBefore: Long = 0
)
