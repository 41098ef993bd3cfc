/*
 * Follows the same flow as the backdrop picker, but for card photos: the image is imported on the
 * IO dispatcher, then passed to a callback along with a fixed true argument, and a toast marks a
 * null import or a failed change.
 */
package plan.jiyiho.cn.daymark.ui.screens

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import plan.jiyiho.cn.daymark.data.MediaFiles

/**
 * 在 IO 线程导入选中的照片，再交给回调更换卡片照片；失败时弹提示。
 */
internal suspend fun pickCardPhotoImage(
    context: Context,
    uri: Uri,
    onCardPhotoChange: (MediaFiles.IncomingImage, Boolean, (Boolean) -> Unit) -> Unit,
    cardPhotoPicking: MutableState<Boolean>,
    cardPhotoChanging: MutableState<Boolean>,
) {
    cardPhotoPicking.value = true
    cardPhotoChanging.value = true
    val incoming = withContext(Dispatchers.IO) { MediaFiles.importFromUri(context, uri) }
    cardPhotoPicking.value = false
    if (incoming == null) {
        cardPhotoChanging.value = false
        Toast.makeText(context, "这张图读不出来", Toast.LENGTH_SHORT).show()
        return
    }
    // The changing flag is cleared only inside this completion, so it stays true while the caller
    // applies the photo.
    onCardPhotoChange(incoming, true) { ok ->
        cardPhotoChanging.value = false
        if (!ok) {
            Toast.makeText(context, "没换成功", Toast.LENGTH_SHORT).show()
        }
    }
}
