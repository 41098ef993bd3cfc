package plan.jiyiho.cn.daymark.data.account

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import plan.jiyiho.cn.daymark.domain.DeviceIdentity
import plan.jiyiho.cn.daymark.domain.MessageReaction

class AccountApi(
    private val baseUrl: String,
) {
    suspend fun postLive(
        token: String,
        postId: Long,
        rev: String,
        waitMs: Int,
        readTimeoutMs: Int,
    ): PostLiveDelta {
        val query = buildMap {
            put("post_id", postId.toString())
            // An empty rev and a non-positive wait are left out of the query entirely.
            if (rev.isNotEmpty()) put("rev", rev)
            if (waitMs > 0) put("wait", waitMs.toString())
        }
        val json = request(
            action = "post_live",
            method = "GET",
            token = token,
            query = query,
            body = null,
            readTimeoutMs = readTimeoutMs,
        )
        val commentsJson = json.optJSONArray("comments")
        // Null when the response has no "comments" array, which is different from an empty list.
        val comments = commentsJson?.let { array ->
            (0 until array.length()).mapNotNull { index -> array.optJSONObject(index)?.let { parseComment(it) } }
        }
        return PostLiveDelta(
            rev = json.optString("rev"),
            changed = json.optBoolean("changed"),
            post = json.optJSONObject("post")?.let { parsePost(it) },
            comments = comments,
        )
    }

    suspend fun markChatRead(token: String, peerId: Long): Int {
        val json = request("read_chat", "POST", token, body = JSONObject().put("peer_id", peerId))
        return json.optInt("unread")
    }

    suspend fun eventSync(token: String, payload: JSONObject): JSONObject {
        return request("event_sync", "POST", token, body = payload)
    }

    private fun parseMessageReactions(array: JSONArray?): List<MessageReaction> {
        if (array == null) return emptyList()
        return (0 until array.length()).mapNotNull { index ->
            val item = array.optJSONObject(index) ?: return@mapNotNull null
            val emoji = item.optString("emoji")
            // Reactions with a blank emoji are dropped, and a missing count is treated as 1.
            if (emoji.isBlank()) return@mapNotNull null
            MessageReaction(
                emoji = emoji,
                count = item.optInt("count", 1),
                mine = item.optBoolean("mine"),
            )
        }
    }

    // Runs on the IO dispatcher; I/O failures are reported as an ApiException with a user-facing message.
    private suspend fun request(
        action: String,
        method: String = "GET",
        token: String? = null,
        query: Map<String, String> = emptyMap(),
        body: JSONObject? = null,
        readTimeoutMs: Int = 20000,
    ): JSONObject = withContext(Dispatchers.IO) {
        val connection = open(action, token, query, readTimeoutMs = readTimeoutMs)
        connection.requestMethod = method
        if (method == "POST") {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        }
        try {
            if (method == "POST") {
                // A POST with no body still sends "{}".
                val payload = body ?: JSONObject()
                connection.outputStream.use { stream ->
                    stream.write(payload.toString().toByteArray(Charsets.UTF_8))
                }
            }
            read(connection)
        } catch (error: ApiException) {
            // Caught before IOException so that an ApiException from read() is passed through
            // unchanged rather than replaced by the generic network message.
            throw error
        } catch (_: IOException) {
            throw ApiException(0, "网络不通，检查一下连接")
        } finally {
            connection.disconnect()
        }
    }

    private suspend fun multipartAvatar(token: String, file: File): JSONObject = withContext(Dispatchers.IO) {
        // The 32 hex digits of a UUID without dashes follow "----Daymark", so the boundary is
        // unlikely to appear inside the JPEG bytes.
        val boundary = "----Daymark${UUID.randomUUID().toString().replace("-", "")}"
        val connection = open("avatar", token, emptyMap())
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        try {
            // use() closes the buffered stream, which flushes the whole body before read() waits
            // for the response.
            connection.outputStream.buffered().use { stream ->
                // Multipart lines are terminated with CRLF.
                fun line(text: String) {
                    stream.write((text + "\r\n").toByteArray(Charsets.UTF_8))
                }
                line("--$boundary")
                line("Content-Disposition: form-data; name=\"avatar\"; filename=\"avatar.jpg\"")
                line("Content-Type: image/jpeg")
                line("")
                // Copies the file to the stream without loading it into memory first.
                FileInputStream(file).use { input -> input.copyTo(stream) }
                // CRLF after the file bytes, needed before the closing "--boundary--" delimiter.
                line("")
                line("--$boundary--")
            }
            read(connection)
        } catch (error: ApiException) {
            throw error
        } catch (_: IOException) {
            throw ApiException(0, "网络不通，检查一下连接")
        } finally {
            connection.disconnect()
        }
    }

    private fun open(
        action: String,
        token: String?,
        query: Map<String, String>,
        readTimeoutMs: Int = 20000,
    ): HttpURLConnection {
        val url = buildString {
            append(baseUrl)
            append("?action=")
            // Every name and value is URL-encoded, for example
            // "?action=post_live&post_id=42&wait=25000".
            append(URLEncoder.encode(action, "UTF-8"))
            query.forEach { (key, value) ->
                append('&')
                append(URLEncoder.encode(key, "UTF-8"))
                append('=')
                append(URLEncoder.encode(value, "UTF-8"))
            }
        }
        return (URL(url).openConnection() as HttpURLConnection).apply {
            // The connect timeout is always 15 s; the read timeout comes from each call.
            connectTimeout = 15000
            readTimeout = readTimeoutMs
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", DeviceIdentity.userAgent)
            // With a null token no Authorization header is sent.
            if (token != null) setRequestProperty("Authorization", "Bearer $token")
        }
    }
}
