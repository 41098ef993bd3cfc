package plan.jiyiho.cn.daymark.data

import android.content.ContentUris
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 设备相册（MediaStore 图片）：按相册分组列出，并按需解码预览图。需要读图片的权限。 */
object LocalAlbum {

    /** MediaStore 里的一张图；[id] 即其行 id。 */
    data class LocalPhoto(val id: Long, val uri: Uri, val album: String)

    /**
     * 相册名 → 其中的图（新到旧）；相册按各自最新一张的时间排列。
     * 读不了（无权限等）时返回空。
     */
    suspend fun albums(context: Context): Map<String, List<LocalPhoto>> = withContext(Dispatchers.IO) {
        val out = LinkedHashMap<String, MutableList<LocalPhoto>>()
        val collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val projection = arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME)
        runCatching {
            context.contentResolver.query(
                collection, projection, null, null, "${MediaStore.Images.Media.DATE_ADDED} DESC",
            )?.use { c ->
                val idCol = c.getColumnIndexOrThrow(MediaStore.Images.Media._ID)
                val bucketCol = c.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)
                while (c.moveToNext()) {
                    val id = c.getLong(idCol)
                    val album = c.getString(bucketCol).orEmpty()
                    out.getOrPut(album) { mutableListOf() }
                        .add(LocalPhoto(id, ContentUris.withAppendedId(collection, id), album))
                }
            }
        }
        out
    }

    /** 解码到长边不超过 [maxEdge] 并摆正方向；读不出来返回 null。 */
    suspend fun thumbnail(context: Context, photo: LocalPhoto, maxEdge: Int): Bitmap? = withContext(Dispatchers.IO) {
        MediaFiles.decodeStream({ context.contentResolver.openInputStream(photo.uri) }, maxEdge)
    }
}
