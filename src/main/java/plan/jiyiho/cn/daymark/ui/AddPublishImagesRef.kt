/*
 * Wraps the view model's addPublishImages call as a function value, passing the incoming image
 * list through unchanged.
 */
package plan.jiyiho.cn.daymark.ui

import plan.jiyiho.cn.daymark.data.MediaFiles

class AddPublishImagesRef(private val viewModel: DaymarkViewModel) : (List<MediaFiles.IncomingImage>) -> Unit {
    override fun invoke(images: List<MediaFiles.IncomingImage>) {
        viewModel.addPublishImages(images)
    }
}
