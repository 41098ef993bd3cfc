package plan.jiyiho.cn.daymark.ui

import android.app.Application
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import plan.jiyiho.cn.daymark.data.ChatBgStore
import plan.jiyiho.cn.daymark.domain.ChatBgKind

/**
 * Delete one of the user's own chat backgrounds from this device.
 *
 * When the deleted file was the selected background of the chat with [peerId],
 * the selection is cleared locally, the chat falls back to the default paper
 * background, and, if a token exists, the server-side thread prefs are reset
 * too. A failed server update is only checked for an expired session.
 *
 * [onDone] receives an error message, or null when the deletion went through.
 */
internal suspend fun DaymarkViewModel.deleteLocalChatBg(
    app: Application,
    uid: Long,
    peerId: Long,
    file: File,
    onDone: (String?) -> Unit,
) {
    // File IO runs off the Main dispatcher.
    val removed =
        withContext(Dispatchers.IO) {
            ChatBgStore.delete(app, uid, file)
        }
    // False means nothing was removed; the grid and this chat's selection stay as they were.
    if (!removed) {
        onDone("这张背景已经不在了")
        return
    }
    // Repaint the library grid (the one deleted entry disappears).
    _localChatBgs.value = ChatBgStore.list(app, uid)
    val chat = _chats.value[peerId]
    // Selection is matched by absolute path; a chat missing from the map counts as not selected.
    val wasSelected = chat?.prefs?.bgLocal == file.absolutePath
    if (wasSelected) {
        ChatBgStore.clearSelection(app, uid, peerId)
        updateChat(peerId) {
            // With no existing entry, the reset is applied to a default ChatState.
            val base = it ?: ChatState()
            base.copy(
                prefs = base.prefs.copy(
                    bgKind = ChatBgKind.PAPER,
                    bgValue = "0",
                    bgUrl = "",
                    bgLocal = "",
                ),
            )
        }
        // Without a token only the local reset happens. A server failure is swallowed after the
        // expiry check, and onDone still gets null.
        token?.let { t ->
            runCatching {
                accountApi.setThreadPrefs(
                    t,
                    peerId,
                    bgKind = ChatBgKind.PAPER,
                    bgValue = "0",
                )
            }.onFailure { expireIfNeeded(it) }
        }
    }
    onDone(null)
}
