/*
 * Hands a sent DM image's local file to the disk cache under the uploaded image's name.
 */
package plan.jiyiho.cn.daymark.ui

import android.app.Application
import java.io.File
import plan.jiyiho.cn.daymark.data.ImageDiskCache
import plan.jiyiho.cn.daymark.data.account.UploadedImage

internal fun adoptDmImageBatch(
    context: Application,
    uploaded: UploadedImage,
    file: File
) {
    ImageDiskCache.adopt(context, uploaded.name, file)
}
