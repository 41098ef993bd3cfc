/*
 * Imports a picked image on the IO dispatcher and passes it to a caller-supplied change callback,
 * showing a toast if either step fails; two Compose flags track progress.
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
 * 在 IO 线程导入选中的图片，再交给回调更换背景；失败时弹提示。
 */
internal suspend fun pickBackdropImage(
    context: Context,
    uri: Uri,
    onBackdropChange: (MediaFiles.IncomingImage, (Boolean) -> Unit) -> Unit,
    backdropPicking: MutableState<Boolean>,
    backdropChanging: MutableState<Boolean>,
) {
    backdropPicking.value = true
    backdropChanging.value = true
    val incoming = withContext(Dispatchers.IO) { MediaFiles.importFromUri(context, uri) }
    // Picking ends as soon as the import returns, but changing stays true until the callback
    // reports back or the import gives null.
    backdropPicking.value = false
    if (incoming == null) {
        backdropChanging.value = false
        Toast.makeText(context, "这张图读不出来", Toast.LENGTH_SHORT).show()
        return
    }
    onBackdropChange(incoming) { ok ->
        backdropChanging.value = false
        if (!ok) {
            Toast.makeText(context, "没换成功", Toast.LENGTH_SHORT).show()
        }
    }
}
