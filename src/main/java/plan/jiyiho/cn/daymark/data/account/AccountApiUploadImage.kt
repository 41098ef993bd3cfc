/*
 * Sends one JPEG as a single-part multipart POST over a connection opened by api.open, reporting
 * progress while the file streams out. It then turns the JSON reply from api.read into an
 * UploadedImage. Network IOExceptions become ApiException with code 0, and the connection is
 * disconnected on every path.
 */
package plan.jiyiho.cn.daymark.data.account

import java.io.File
import java.io.IOException
import java.util.UUID

/**
 * 有进度的图片上传：把文件流式拼成 multipart 一块一块送出去，边送边回报进度（0~1）。
 * 用 setFixedLengthStreamingMode 指定总长，请求体不必先整个攒进内存；
 * 写出流再包一层缓冲，按块写出并回报进度。
 */
internal suspend fun uploadImageBody(
    file: File,
    api: AccountApi,
    action: String,
    token: String,
    onProgress: (Float) -> Unit,
): UploadedImage {
    // Removing the dashes from the UUID leaves 32 hex characters after the prefix.
    val boundary = "----Daymark" + UUID.randomUUID().toString().replace("-", "")
    val head = "--$boundary\r\nContent-Disposition: form-data; name=\"image\"; filename=\"image.jpg\"\r\nContent-Type: image/jpeg\r\n\r\n".toByteArray(Charsets.UTF_8)
    val tail = "\r\n--$boundary--\r\n".toByteArray(Charsets.UTF_8)
    val fileLen = file.length()
    // This must equal exactly the bytes written below (head, then the file, then the tail), or
    // fixed-length streaming fails with an IOException.
    val total = head.size + fileLen + tail.size
    val conn = api.open(action, token, emptyMap())
    conn.requestMethod = "POST"
    conn.doOutput = true
    conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
    conn.setFixedLengthStreamingMode(total)
    try {
        conn.outputStream.buffered(64 * 1024).use { out ->
            out.write(head)
            var done = 0L
            file.inputStream().use { input ->
                val buf = ByteArray(64 * 1024)
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    out.write(buf, 0, n)
                    done += n
                    // Progress counts file bytes only, so 64 KB into a 3 MB file gives
                    // 65536/3145728 ≈ 0.021; an empty file reports nothing until the final 1f.
                    if (fileLen > 0) onProgress((done.toFloat() / fileLen).coerceIn(0f, 1f))
                }
            }
            out.write(tail)
        }
        val json = api.read(conn)   // { name, url }
        val name = json.optString("name")
        // A reply without a name counts as a failed save and is reported as code 500.
        if (name.isBlank()) throw ApiException(500, "图片没存上，再试一次")
        onProgress(1f)              // 整块送完才回到这里；收尾 onProgress 兜住 100%
        return UploadedImage(name = name, url = json.optString("url"))
    } catch (e: ApiException) {
        // An ApiException is passed on unchanged and never becomes the generic network message.
        throw e
    } catch (e: IOException) {
        throw ApiException(0, "网络不通，检查一下连接")
    } finally {
        conn.disconnect()
    }
}
