/*
 * Responds to a chat-background share as one guarded step: on accept it ensures the image exists
 * locally, then calls respondBg; success updates chat state, failure cleans up and reports a
 * message.
 */
package plan.jiyiho.cn.daymark.ui

import android.app.Application
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import plan.jiyiho.cn.daymark.data.ChatBgStore
import plan.jiyiho.cn.daymark.data.ImageDiskCache
import plan.jiyiho.cn.daymark.data.account.ApiException
import plan.jiyiho.cn.daymark.domain.ChatBgShare
import java.io.File

/** 回应换聊天背景：接受时先确保背景图在本机（已有就直接用，否则下载后存下来），
 *  再提交回应；失败时把这次新存下的背景文件删掉。 */
internal suspend fun DaymarkViewModel.respondChatBgFlow(
    accept: Boolean, share: ChatBgShare?, app: Application,
    current: String, shareId: Long, uid: Long, peerId: Long,
    onDone: (String?) -> Unit
) {
    // Holds only a file stored by this call, so the failure path never deletes a background that
    // was already on disk.
    var pending: File? = null
    val responded = runCatching {
        if (accept && share != null) {
            val known = withContext(Dispatchers.IO) { localChatBg(app, uid, share) }
            // A null result means there is no local copy, so the image is fetched and stored;
            // either miss aborts with a 424 ApiException before respondBg runs.
            if (known == null) {
                val bytes = ImageDiskCache.bytes(app, share.image)
                    ?: throw ApiException(424, "背景没下载下来")
                pending = withContext(Dispatchers.IO) { storeChatBgBytes(app, uid, bytes, share) }
                    ?: throw ApiException(424, "这张图片存不下来")
            }
        }
        accountApi.respondBg(current, shareId, accept)
    }
    responded.onSuccess { chat ->
        updateChat(peerId) { (it ?: ChatState()).copy(share = chat) }
        if (accept) {
            // 接受后清掉本机这条对话的背景选择，再刷新线程信息。
            ChatBgStore.clearSelection(app, uid, peerId)
            loadThreadInfo(peerId)
        }
        // onDone receives null on success and the error text on failure.
        onDone(null)
    }.onFailure { e ->
        // 失败时删掉刚存下的背景文件。
        pending?.let { f -> withContext(Dispatchers.IO) { ChatBgStore.delete(app, uid, f) } }
        expireIfNeeded(e)
        onDone(messageOf(e))
    }
}
