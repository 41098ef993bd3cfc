package plan.jiyiho.cn.daymark.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

/** Opens the album picker; before Android 13 READ_EXTERNAL_STORAGE is requested first if missing. */
private fun openAlbum(context: Context, askStorage: ManagedActivityResultLauncher<String, Boolean>, showAlbum: MutableState<Boolean>) {
    if (AlbumPicker.available(context) == null) {
        // From API 33 this permission no longer covers image access, so it is requested only on
        // older versions.
        if (android.os.Build.VERSION.SDK_INT < 33 &&
            context.checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) != android.content.pm.PackageManager.PERMISSION_GRANTED
        ) {
            askStorage.launch(android.Manifest.permission.READ_EXTERNAL_STORAGE)
            // The picker is not shown here; the permission request's result decides what follows.
            return
        }
        // Permission is present or not applicable, yet no picker is available.
        Toast.makeText(context, "无法打开相册", Toast.LENGTH_SHORT).show()
        return
    }
    showAlbum.value = true
}

/** Callback that opens the album picker, requesting storage permission first if needed. */
internal class OpenAlbumAction(
    private val context: Context,
    private val askStorage: ManagedActivityResultLauncher<String, Boolean>,
    private val showAlbum: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() = openAlbum(context, askStorage, showAlbum)
}
