package plan.jiyiho.cn.daymark.data.account

import java.io.BufferedOutputStream
import java.io.DataOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import plan.jiyiho.cn.daymark.domain.AccountUser
import plan.jiyiho.cn.daymark.domain.CircleComment
import plan.jiyiho.cn.daymark.domain.CommentReaction

class AccountApi(
    private val baseUrl: String = "https://daymark.example/daymark-api/index.php",
    private val imageUploadUrl: String = "https://daymark.example/api/uploadImageToTgChannel",
    private val aiChatUrl: String = "https://daymark.example/api/aiChat",
) {
    suspend fun report(
        token: String,
        targetType: String,
        targetId: Long,
        reason: String,
        detail: String,
    ) {
        request(
            "report",
            "POST",
            token,
            body = JSONObject()
                .put("target_type", targetType)
                .put("target_id", targetId)
                .put("reason", reason)
                .put("detail", detail),
        )
    }

    suspend fun reportMine(token: String): Set<String> {
        val array = request("report_mine", token = token).optJSONArray("reports") ?: JSONArray()
        return buildSet {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                // Keys take the form type:id, for example post:42; a missing targetId yields 0.
                add(item.optString("targetType") + ":" + item.optLong("targetId"))
            }
        }
    }

    suspend fun block(token: String, userId: Long) {
        request("block", "POST", token, body = JSONObject().put("user_id", userId))
    }

    suspend fun unblock(token: String, userId: Long) {
        request("unblock", "POST", token, body = JSONObject().put("user_id", userId))
    }

    suspend fun blocks(token: String): List<AccountUser> {
        val array = request("blocks", token = token).optJSONArray("users") ?: JSONArray()
        return buildList {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                // Every user from this list is marked blocked, whatever the payload says.
                add(parseUser(item).copy(isBlocked = true))
            }
        }
    }

    suspend fun comment(token: String, postId: Long, body: String, parentId: Long?): CircleComment {
        val json = JSONObject().put("post_id", postId).put("body", body)
        // Without parent_id the comment is top-level.
        if (parentId != null) json.put("parent_id", parentId)
        val response = request("comment", "POST", token, body = json)
        return parseComment(response.getJSONObject("comment"))
    }

    suspend fun comments(token: String, postId: Long): List<CircleComment> {
        val response = request("comments", token = token, params = mapOf("post_id" to postId.toString()))
        val array = response.optJSONArray("comments") ?: JSONArray()
        // Unlike the other lists, a non-object element throws instead of being skipped.
        return List(array.length()) { index -> parseComment(array.getJSONObject(index)) }
    }

    suspend fun toggleCommentLike(token: String, commentId: Long): LikeResult {
        val response = request("comment_like", "POST", token, body = JSONObject().put("comment_id", commentId))
        // Missing fields read as not liked and a count of 0.
        return LikeResult(response.optBoolean("liked"), response.optInt("likeCount"))
    }

    suspend fun reactComment(token: String, commentId: Long, emoji: String): List<CommentReaction> {
        val response = request(
            "comment_react",
            "POST",
            token,
            body = JSONObject().put("comment_id", commentId).put("emoji", emoji),
        )
        return parseReactions(response.optJSONArray("reactions"))
    }

    suspend fun editComment(token: String, commentId: Long, body: String): CircleComment {
        val response = request(
            "comment_edit",
            "POST",
            token,
            body = JSONObject().put("comment_id", commentId).put("body", body),
        )
        return parseComment(response.getJSONObject("comment"))
    }

    suspend fun deleteComment(token: String, commentId: Long): DeleteCommentResult {
        val response = request("comment_delete", "POST", token, body = JSONObject().put("comment_id", commentId))
        return DeleteCommentResult(response.optInt("deleted"), response.optInt("commentCount"))
    }

    suspend fun uploadAvatar(token: String, file: File): AccountUser {
        val response = multipartAvatar(token, file)
        return parseUser(response.getJSONObject("user"))
    }

    suspend fun uploadImage(
        token: String,
        file: File,
        action: String = "upload_image",
        onProgress: (Float) -> Unit = {},
    ): UploadedImage = withContext(Dispatchers.IO) {
        // 直接以 multipart 流式上传，不把整个文件读入内存。
        val boundary = "daymark-${System.nanoTime()}"
        val connection = (URL(imageUploadUrl).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 10_000
            readTimeout = 20_000
            doOutput = true
            // Chunked mode lets the body stream without a Content-Length, so the connection does
            // not buffer the whole file to measure it.
            setChunkedStreamingMode(16 * 1024)
            setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            setRequestProperty("Authorization", "Bearer $token")
            setRequestProperty("User-Agent", "DayMarkPro/0.3 (Android)")
        }
        try {
            // Closing the stream finishes the chunked body; the response code is only read after
            // this block ends.
            DataOutputStream(BufferedOutputStream(connection.outputStream)).use { out ->
                out.writeBytes("--$boundary\r\n")
                out.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\"${file.name}\"\r\n")
                out.writeBytes("Content-Type: image/jpeg\r\n\r\n")
                // An empty file would make the percent division below divide by zero, so the total
                // is kept at least 1.
                val total = file.length().coerceAtLeast(1L)
                var written = 0L
                var lastTicks = -1
                file.inputStream().use { input ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    var read: Int
                    while (input.read(buffer).also { read = it } != -1) {
                        out.write(buffer, 0, read)
                        written += read
                        // Progress is reported only when the whole percent changes, so a large
                        // file triggers at most about 101 callbacks instead of one per buffer.
                        val ticks = (written * 100 / total).toInt()
                        if (ticks != lastTicks) {
                            lastTicks = ticks
                            // Capped at 0.99 so the caller never sees completion before the body
                            // is closed and the server has answered.
                            onProgress((written.toFloat() / total).coerceIn(0f, 0.99f))
                        }
                    }
                }
                out.writeBytes("\r\n--$boundary--\r\n")
            }
            onProgress(1f)
            val code = connection.responseCode
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            // An empty or non-JSON body throws JSONException here, before the status check.
            val json = JSONObject(text)
            val data = json.optJSONObject("data")
            // The URL may be at the top level or under data; the top-level value wins when
            // present.
            val url = json.optString("url").ifBlank { data?.optString("url").orEmpty() }
            // A 2xx reply without a URL still counts as failure; the server's msg is preferred as
            // the message.
            if (code !in 200..299 || url.isBlank()) {
                throw IllegalStateException(json.optString("msg").ifBlank { "图片上传失败 $code" })
            }
            // 先校验状态码与 url，再构造结果。
            UploadedImage(
                url = url,
                name = data?.optString("filename").orEmpty(),
                size = data?.optLong("size") ?: file.length(),
                gbCost = data?.optDouble("gbCost", 0.0) ?: 0.0,
                gbUsed = json.optDouble("gbUsed", 0.0),
            )
        } finally {
            // Runs on success and on every thrown error, so the connection is never left open.
            connection.disconnect()
        }
    }
}
