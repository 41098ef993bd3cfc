package plan.jiyiho.cn.daymark.ui

import android.app.Application
import java.io.File
import plan.jiyiho.cn.daymark.data.ImageDiskCache
import plan.jiyiho.cn.daymark.data.account.UploadedImage

/**
 * Hand the locally picked file of a sent DM image to the disk cache under the uploaded image's name.
 */
internal fun adoptDmImage(
    context: Application,
    uploaded: UploadedImage,
    file: File
) {
    // The cache key is the uploaded image's name, not the local file's name.
    ImageDiskCache.adopt(context, uploaded.name, file)
}
