package plan.jiyiho.cn.daymark.ui.screens

import android.content.Intent
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.Window
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import plan.jiyiho.cn.daymark.data.MediaFiles
import plan.jiyiho.cn.daymark.data.PosterExport
import plan.jiyiho.cn.daymark.domain.DaymarkEvent
import plan.jiyiho.cn.daymark.domain.MediaItem
import plan.jiyiho.cn.daymark.domain.TimingCalculator
import plan.jiyiho.cn.daymark.ui.components.EventCard
import plan.jiyiho.cn.daymark.ui.components.GhostButton
import plan.jiyiho.cn.daymark.ui.components.InkButton
import plan.jiyiho.cn.daymark.ui.components.SettingsScaffold
import plan.jiyiho.cn.daymark.ui.components.eventCanvasColor
import plan.jiyiho.cn.daymark.ui.components.rememberPhoto
import plan.jiyiho.cn.daymark.ui.rememberNow
import plan.jiyiho.cn.daymark.ui.theme.LocalDaymark
import plan.jiyiho.cn.daymark.ui.theme.findActivity

/**
 * 海报：导出时按卡片在窗口里的位置把画好的事件卡片（连同封面照片）复制成图，加上事件底色的边框，
 * 存进相册或写到缓存后经系统分享。事件不在了就回到上一页。
 */
@Composable
fun PosterScreen(
    event: DaymarkEvent?,
    coverItem: MediaItem?,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = LocalDaymark.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val now = rememberNow()
    var cardBounds by remember { mutableStateOf<Rect?>(null) }
    var busy by remember { mutableStateOf(false) }
    val file = remember(coverItem?.id) { coverItem?.let { MediaFiles.absolute(context, it.relativePath) } }
    val photo = rememberPhoto(file, 1200)
    if (event == null) {
        LaunchedEffect(Unit) { onBack() }
        return
    }
    val background = eventCanvasColor(event, colors)

    // Takes the card as drawn, framed on the event's canvas colour, then hands it on.
    fun export(action: suspend (Bitmap, String) -> Unit) {
        if (busy) return
        busy = true
        // On the main thread throughout: the toasts and the share sheet need its looper.
        scope.launch(Dispatchers.Main) {
            runCatching {
                val card = copyWindow(context.findActivity()!!.window, cardBounds!!)
                action(PosterExport.frame(card, background.toArgb()), PosterExport.fileName(event.title, now))
            }.onFailure { Toast.makeText(context, "海报没做出来", Toast.LENGTH_SHORT).show() }
            busy = false
        }
    }

    SettingsScaffold("海报", onBack, modifier) {
        Box(Modifier.fillMaxWidth().padding(top = 20.dp), contentAlignment = Alignment.Center) {
            Box(
                Modifier
                    .widthIn(max = 420.dp)
                    .onGloballyPositioned { cardBounds = it.boundsInWindow() },
            ) {
                EventCard(
                    event,
                    TimingCalculator.of(event, now),
                    large = true,
                    onClick = null,
                    photo = photo,
                    photoInside = event.coverAsCard,
                    scrim = event.cardPhotoBlur,
                    showSeal = true,
                )
            }
        }
        Text(
            "存进相册，或直接分享给朋友。",
            Modifier.padding(top = 12.dp),
            color = colors.ink2,
            fontSize = 13.sp,
        )
        Row(Modifier.padding(top = 16.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            InkButton("保存到相册", {
                export { bitmap, name ->
                    val saved = PosterExport.saveToGallery(context, bitmap, name)
                    Toast.makeText(context, if (saved) "已保存到相册" else "没能存进相册", Toast.LENGTH_SHORT).show()
                }
            }, loading = busy)
            GhostButton("分享", {
                export { bitmap, name ->
                    val uri = PosterExport.shareFile(context, bitmap, name)
                    if (uri == null) {
                        Toast.makeText(context, "没能准备分享的图片", Toast.LENGTH_SHORT).show()
                    } else {
                        val send = Intent(Intent.ACTION_SEND)
                            .setType("image/png")
                            .putExtra(Intent.EXTRA_STREAM, uri)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        context.startActivity(Intent.createChooser(send, "分享海报"))
                    }
                }
            }, enabled = !busy)
        }
    }
}

/** The pixels of [bounds] as the window shows them (PixelCopy; the card is drawn with render nodes). */
private suspend fun copyWindow(window: Window, bounds: Rect): Bitmap = suspendCancellableCoroutine { done ->
    val area = android.graphics.Rect(bounds.left.toInt(), bounds.top.toInt(), bounds.right.toInt(), bounds.bottom.toInt())
    val bitmap = Bitmap.createBitmap(area.width(), area.height(), Bitmap.Config.ARGB_8888)
    PixelCopy.request(window, area, bitmap, { result ->
        if (result == PixelCopy.SUCCESS) done.resume(bitmap) else done.resumeWithException(IOException("PixelCopy $result"))
    }, Handler(Looper.getMainLooper()))
}
