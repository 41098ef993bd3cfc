package plan.jiyiho.cn.daymark.ui.screens

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import java.io.File
import plan.jiyiho.cn.daymark.data.MediaFiles

/** Launches the camera capture into a new capture file unless an import is running. */
internal fun launchCamera(context: Context, shootImage: ManagedActivityResultLauncher<Uri, Boolean>, importing: MutableState<Boolean>, captureFile: MutableState<File?>) {
    // A failure while preparing the file or launching the capture shows a toast instead of
    // propagating.
    runCatching {
        // Taps during a running import do nothing, so no second capture file is created.
        if (!importing.value) {
            val file = MediaFiles.prepareCaptureFile(context)
            // Stored before launching so the capture result can find the file.
            captureFile.value = file
            shootImage.launch(MediaFiles.captureUri(context, file))
        }
    }.onFailure { Toast.makeText(context, "摄像头启动失败", Toast.LENGTH_SHORT).show() }
}

/** Callback that launches the camera with the composer's capture state. */
internal class LaunchCameraAction(
    private val context: Context,
    private val shootImage: ManagedActivityResultLauncher<Uri, Boolean>,
    private val importing: MutableState<Boolean>,
    private val captureFile: MutableState<File?>
) : () -> Unit {
    override fun invoke() = launchCamera(context, shootImage, importing, captureFile)
}
