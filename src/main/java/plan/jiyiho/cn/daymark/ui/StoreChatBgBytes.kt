package plan.jiyiho.cn.daymark.ui

import android.app.Application
import java.io.File
import plan.jiyiho.cn.daymark.data.ChatBgStore
import plan.jiyiho.cn.daymark.domain.ChatBgShare

/**
 * Stores chat-background bytes and remembers the share's image name for the
 * returned file.
 */
internal fun storeChatBgBytes(
    app: Application,
    uid: Long,
    bytes: ByteArray,
    share: ChatBgShare,
): File? = ChatBgStore.storeBytes(app, uid, bytes)?.also { file ->
    ChatBgStore.rememberUploadedName(app, file, share.imageName)
}
