/*
 * Wraps uploadAvatar as a function value that takes one incoming image and a nullable-string
 * result callback.
 */
package plan.jiyiho.cn.daymark.ui

import plan.jiyiho.cn.daymark.data.MediaFiles

class UploadAvatarRef(private val viewModel: DaymarkViewModel) : (MediaFiles.IncomingImage, (String?) -> Unit) -> Unit {
    override fun invoke(image: MediaFiles.IncomingImage, onResult: (String?) -> Unit) {
        viewModel.uploadAvatar(image, onResult)
    }
}
