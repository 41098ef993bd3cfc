package plan.jiyiho.cn.daymark.ui

import android.app.Application
import java.io.File
import plan.jiyiho.cn.daymark.data.ChatBgStore
import plan.jiyiho.cn.daymark.data.ImageDiskCache
import plan.jiyiho.cn.daymark.domain.ChatThreadPrefs

/**
 * Resolve the image file to share for a chat background: the remembered local file when
 * it's still on disk, else the bytes behind the background URL, stored for [uid],
 * remembered under the uploaded name (when there is one) and selected for the chat with
 * [peerId]. Returns null when neither source yields a file.
 */
internal suspend fun shareChatBgSource(
    prefs: ChatThreadPrefs,
    app: Application,
    uid: Long,
    peerId: Long,
): File? {
    (prefs.bgLocal.takeUnless { it.isBlank() }?.let(::File))?.let { remembered ->
        if (remembered.isFile) return remembered
    }
    // Without a URL there is nothing to fetch, so a missing or blank local file ends here with
    // null.
    if (prefs.bgUrl.isBlank()) return null
    val bytes = ImageDiskCache.bytes(app, prefs.bgUrl) ?: return null
    // Naming and selecting run only when storing produced a file; a failed store records nothing
    // and returns null.
    return ChatBgStore.storeBytes(app, uid, bytes)?.also { file ->
        if (prefs.bgValue.isNotBlank()) ChatBgStore.rememberUploadedName(app, file, prefs.bgValue)
        ChatBgStore.select(app, uid, peerId, file)
    }
}
