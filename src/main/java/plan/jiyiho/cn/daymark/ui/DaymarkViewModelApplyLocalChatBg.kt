package plan.jiyiho.cn.daymark.ui

import android.app.Application

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import plan.jiyiho.cn.daymark.data.ChatBgStore
import plan.jiyiho.cn.daymark.domain.ChatBgKind
import plan.jiyiho.cn.daymark.domain.ChatThreadPrefs

internal suspend fun DaymarkViewModel.applyLocalChatBg(
    app: Application,
    uid: Long,
    peerId: Long,
    incoming: File,
    onDone: (String?) -> Unit,
) {
    // The store write and the delete run on the IO dispatcher. The incoming file is deleted
    // whether or not add kept a copy; a file already in the library is used as it is.
    val stored = withContext(Dispatchers.IO) {
        if (incoming in ChatBgStore.list(app, uid)) return@withContext incoming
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
                bgKind = ChatBgKind.CUSTOM,
                bgLocal = stored.absolutePath,
            ))
        }
    }
    // Re-read so the list includes the newly stored file.
    _localChatBgs.value = ChatBgStore.list(app, uid)
    onDone(null)
}
