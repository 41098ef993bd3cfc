package plan.jiyiho.cn.daymark.ui

import android.app.Application

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import plan.jiyiho.cn.daymark.data.ChatBgStore
import plan.jiyiho.cn.daymark.domain.ChatBgKind
import plan.jiyiho.cn.daymark.domain.ChatThreadPrefs

private suspend fun DaymarkViewModel.applyLocalChatBg(
    app: Application,
    uid: Long,
    peerId: Long,
    incoming: File,
    onDone: (String?) -> Unit,
) {
    // The store write and the delete run on the IO dispatcher. The incoming file is deleted
    // whether or not add kept a copy.
    val stored = withContext(Dispatchers.IO) {
        val kept = ChatBgStore.add(app, uid, incoming)
        // the incoming file is removed once it has been handed to the store
        incoming.delete()
        kept
    }
    // A null result means nothing was stored, so the chat keeps its current background.
    if (stored == null) {
        onDone("这张图片存不下来")
        return
    }
    ChatBgStore.select(app, uid, peerId, stored)
    updateChat(peerId) { state ->
        (state ?: ChatState()).let {
            it.copy(prefs = it.prefs.copy(
                kind = ChatBgKind.CUSTOM,
                title = "", note = "",
                bgPath = stored.absolutePath,
            ))
        }
    }
    // Re-read so the list includes the newly stored file.
    _localChatBgs.value = ChatBgStore.list(app, uid)
    onDone(null)
}
