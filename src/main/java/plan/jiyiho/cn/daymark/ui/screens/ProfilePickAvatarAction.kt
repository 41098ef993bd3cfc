/*
 * Builds a no-argument action that forwards to pickAvatar; avatarWorking is captured by value, so
 * rebuild the action when it changes.
 */
package plan.jiyiho.cn.daymark.ui.screens

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest

internal fun profilePickAvatarAction(
    avatarWorking: Boolean,
    picker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
): () -> Unit = {
    pickAvatar(
        avatarWorking = avatarWorking,
        picker = picker,
    )
}
