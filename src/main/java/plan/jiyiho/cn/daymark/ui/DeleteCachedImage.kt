package plan.jiyiho.cn.daymark.ui

import android.app.Application
import plan.jiyiho.cn.daymark.data.ImageDiskCache

/** Removes a key from the disk image cache. */
internal fun deleteCachedImage(app: Application, key: String) {
    ImageDiskCache.delete(app, key)
}
