package plan.jiyiho.cn.daymark.ui

import plan.jiyiho.cn.daymark.data.MediaFiles

/**
 * Passes the whole image list to addPublishImages in a single call.
 */
class AddPublishImagesRef(private val receiver: DaymarkViewModel) : (List<MediaFiles.IncomingImage>) -> Unit {
    override fun invoke(images: List<MediaFiles.IncomingImage>) {
        receiver.addPublishImages(images)
    }
}
