/*
 * Totals the byte lengths of files directly in the image disk cache directory, returning 0 on any
 * error.
 */
package plan.jiyiho.cn.daymark.data

import android.content.Context

internal fun sizeBytesTask(context: Context): Long = try {
    var total = 0L
    ImageDiskCache.dir(context).listFiles()?.forEach { total += it.length() }
    total
} catch (_: Throwable) {
    0L
}
