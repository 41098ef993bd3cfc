package plan.jiyiho.cn.daymark.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import plan.jiyiho.cn.daymark.data.MediaFiles

// Reads the picked image off the main thread, then either sends it or shows a notice.
internal class PickImageTask(
  private val onSendImages: (List<MediaFiles.IncomingImage>, Boolean) -> Unit,
  private val context: Context,
  private val uri: Uri,
  private val importing: MutableState<Boolean>,
  private val notice: MutableState<String?>,
) {
  suspend fun pick() {
    // importing is cleared after the load returns, on both paths, so the flag drops whether the
    // image is sent or the notice is shown.
    val picked = withContext(Dispatchers.IO) { importChatImage(context, uri) }
    importing.value = false
    if (picked == null) notice.value = "这张图片读不出来"
    else onSendImages(listOf(picked), false)
  }
}
