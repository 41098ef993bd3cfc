/*
 * Release metadata: version name/code, notes, download url, size, optional md5, date.
 */
package plan.jiyiho.cn.daymark.data.update

data class UpdateRelease(
    val versionName: String,
    val versionCode: Long,
    val notes: List<String>,
    val url: String,
    val size: Long,
    val md5: String?,
    val publishedAt: String?,
)
