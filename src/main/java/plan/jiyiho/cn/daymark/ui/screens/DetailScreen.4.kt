package plan.jiyiho.cn.daymark.ui.screens

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.MutableState
import plan.jiyiho.cn.daymark.domain.DaymarkEvent
import plan.jiyiho.cn.daymark.domain.MediaFiles
import plan.jiyiho.cn.daymark.domain.MediaItem

private fun handleBackdropKey(
    launcher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    photo: MediaItem?,
    pending: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    removeBackdropPhoto: (MediaFiles.IncomingImage, (Boolean) -> Unit) -> Unit,
    actionContext: Context,
    key: String,
) {
    // Any key other than "photo" is treated as a clear request, and is ignored when there is no
    // backdrop photo.
    if (key == "photo") {
        // The picker opens only when nothing is pending or loading, so a second pick cannot start
        // while one is in progress.
        if (!pending.value && !loading.value) {
            launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        }
    } else if (photo != null) {
        clearBackdrop(removeBackdropPhoto, loading, actionContext)
    }
}

private fun handleBackdropKeyOnly(
    launcher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    pending: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    key: String,
) {
    // Unlike handleBackdropKey, every key other than "photo" is ignored here.
    if (key == "photo" && !pending.value && !loading.value) {
        launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
    }
}

private fun handleCardPhotoKey(
    event: DaymarkEvent,
    launcher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    pending: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    photo: MediaItem?,
    removeCardPhoto: (MediaFiles.IncomingImage, Boolean, (Boolean) -> Unit) -> Unit,
    actionContext: Context,
    key: String,
) {
    if (key == "photo") {
        // With coverAsCard set, "photo" opens the picker for a new image; without it, the current
        // photo goes to useCardPhoto instead.
        if (event.coverAsCard) {
            if (!pending.value && !loading.value) {
                launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
            }
        } else {
            useCardPhoto(photo, launcher, removeCardPhoto, loading, pending, actionContext)
        }
    } else if (event.coverAsCard) {
        clearCardPhoto(removeCardPhoto, loading, actionContext)
    }
}

private fun handleCardPhotoKeyOnly(
    launcher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    pending: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    key: String,
) {
    // Same launch guard as above; other keys do nothing.
    if (key == "photo" && !pending.value && !loading.value) {
        launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
    }
}
