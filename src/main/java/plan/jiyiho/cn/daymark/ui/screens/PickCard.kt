/*
 * Imports a picked image on the IO dispatcher while the picking flag is raised, then either makes
 * it the card file in photo mode or shows a toast when the import returns null.
 */
package plan.jiyiho.cn.daymark.ui.screens

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import plan.jiyiho.cn.daymark.data.MediaFiles

/**
 * 在 IO 线程导入选中的图作为卡片图片。成功时删掉之前选的文件、换上新的并切到照片模式；
 * 读不出来时弹提示。
 */
internal suspend fun pickCard(
    context: Context,
    cardPicking: MutableState<Boolean>,
    uri: Uri,
    pickedCard: MutableState<File?>,
    cardAsPhoto: MutableState<Boolean>,
) {
    cardPicking.value = true
    val out = withContext(Dispatchers.IO) { MediaFiles.importFromUri(context, uri) }
    cardPicking.value = false
    if (out != null) {
        // The earlier pick is deleted before being replaced, so it is not left behind on disk.
        pickedCard.value?.delete()
        pickedCard.value = out.file
        cardAsPhoto.value = true
    } else {
        Toast.makeText(context, "这张图读不出来", Toast.LENGTH_SHORT).show()
    }
}
