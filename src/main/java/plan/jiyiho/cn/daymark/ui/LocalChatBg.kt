package plan.jiyiho.cn.daymark.ui

import android.app.Application
import java.io.File
import plan.jiyiho.cn.daymark.data.ChatBgStore
import plan.jiyiho.cn.daymark.domain.ChatBgShare

/** Resolves an already-stored local file for the shared background. */
internal fun localChatBg(
    app: Application,
    uid: Long,
    share: ChatBgShare,
): File? = ChatBgStore.localFor(app, uid, share.imageName)
