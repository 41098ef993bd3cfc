/*
 * Lets callers pass incoming images to the view model's addPublishImages through a plain function
 * value.
 */
package plan.jiyiho.cn.daymark.ui

import plan.jiyiho.cn.daymark.data.MediaFiles

internal class AddPublishImagesFunction(private val viewModel: DaymarkViewModel) : (List<MediaFiles.IncomingImage>) -> Unit {
    override fun invoke(images: List<MediaFiles.IncomingImage>) {
        viewModel.addPublishImages(images)
    }
}
