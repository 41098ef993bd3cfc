package plan.jiyiho.cn.daymark.data.account

import org.json.JSONArray
import org.json.JSONObject
import plan.jiyiho.cn.daymark.domain.AccountUser
import plan.jiyiho.cn.daymark.domain.CirclePost
import plan.jiyiho.cn.daymark.domain.decodeBlocks
import plan.jiyiho.cn.daymark.domain.parseHtmlReport

// Account API calls for posts (flag, like, delete), previews, follows, profiles and the
// following, followers and recent-contacts lists. The members used here but declared
// elsewhere in the class are:
//   suspend fun request(...): JSONObject
//   fun parseRelationsPage(data: JSONObject): RelationsPage
//   fun parseUser(json: JSONObject): AccountUser
//   fun parsePost(json: JSONObject): CirclePost
class AccountApi {
    suspend fun postFlag(token: String, postId: Long, flag: String): CirclePost {
        val body = JSONObject()
            .put("post_id", postId)
            .put("flag", flag)
        val json = request("post_flag", HttpMethod.Post, token, body = body)
        // getJSONObject throws JSONException if "post" is missing, unlike the opt reads elsewhere,
        // which never throw.
        return parsePost(json.getJSONObject("post"))
    }

    suspend fun previewHtml(token: String, html: String): HtmlPreview {
        val body = JSONObject().put("html", html)
        val json = request("preview_html", HttpMethod.Post, token, body = body)
        return HtmlPreview(
            decodeBlocks(json.optJSONArray("blocks")),
            parseHtmlReport(json.optJSONObject("htmlReport"))
        )
    }

    suspend fun like(token: String, postId: Long): LikeResult {
        val body = JSONObject().put("post_id", postId)
        val json = request("like", HttpMethod.Post, token, body = body)
        // Missing fields read as false and 0 rather than failing, so a bare response looks like
        // "not liked, no likes".
        return LikeResult(liked = json.optBoolean("liked"), likeCount = json.optInt("likeCount"))
    }

    suspend fun deletePost(token: String, postId: Long): DeletePostResult {
        val body = JSONObject().put("post_id", postId)
        val json = request("delete_post", HttpMethod.Post, token, body = body)
        return DeletePostResult(momentCount = json.optInt("momentCount"))
    }

    suspend fun follow(token: String, userId: Long, follow: Boolean): FollowResult {
        val body = JSONObject().put("user_id", userId).put("follow", follow)
        val json = request("follow", HttpMethod.Post, token, body = body)
        // Each missing flag reads as false and each missing count as 0.
        return FollowResult(
            following = json.optBoolean("following"),
            locked = json.optBoolean("locked"),
            followerCount = json.optInt("followerCount"),
            followingCount = json.optInt("followingCount")
        )
    }

    suspend fun profile(token: String, userId: Long, before: Long): ProfilePage {
        val params = mutableMapOf("id" to userId.toString(), "limit" to "20")
        // The before cursor is sent only when positive. nextBefore falls back to 0 when absent,
        // and feeding that 0 back here requests the first page again rather than a later one.
        if (before > 0) params["before"] = before.toString()
        val json = request("profile", params = params, token = token)
        val posts = mutableListOf<CirclePost>()
        val postsArray = json.optJSONArray("posts") ?: JSONArray()
        for (i in 0 until postsArray.length()) posts.add(parsePost(postsArray.getJSONObject(i)))
        // "user" is required and throws if absent. A missing "posts" array gives an empty post
        // list instead.
        return ProfilePage(parseUser(json.getJSONObject("user")), posts, json.optLong("nextBefore", 0))
    }

    /**
     * Sends no limit or cursor and reads only "users", unlike followingPage on the same endpoint.
     */
    suspend fun following(token: String): List<AccountUser> {
        val json = request("following", token = token)
        val users = mutableListOf<AccountUser>()
        // A missing "users" array yields an empty list, never null.
        val array = json.optJSONArray("users") ?: JSONArray()
        for (i in 0 until array.length()) users.add(parseUser(array.getJSONObject(i)))
        return users
    }

    suspend fun followingPage(token: String, before: String = "", limit: Int = 30): RelationsPage {
        val params = mutableMapOf("limit" to limit.toString())
        // A blank or whitespace-only cursor is left out, so the default "" fetches the first page.
        // Any other value is passed through unchanged.
        if (before.isNotBlank()) params["before"] = before
        return parseRelationsPage(request("following", token = token, params = params))
    }

    suspend fun followersPage(token: String, before: String = "", limit: Int = 30): RelationsPage {
        val params = mutableMapOf("limit" to limit.toString())
        if (before.isNotBlank()) params["before"] = before
        return parseRelationsPage(request("followers", token = token, params = params))
    }

    suspend fun recentContacts(token: String): List<AccountUser> {
        val json = request("recent_contacts", token = token)
        val users = mutableListOf<AccountUser>()
        val array = json.optJSONArray("users") ?: JSONArray()
        for (i in 0 until array.length()) users.add(parseUser(array.getJSONObject(i)))
        return users
    }

}

private object HttpMethod {
    const val Post = "POST"
}
