/*
 * Keeps the signed-in token and user in one JSON file under noBackupFilesDir. save writes every
 * user field, load rebuilds them through toUser, and clear removes the file. The three methods are
 * synchronized on the instance, so a load never reads a save that is only half written. Two fields
 * use other key names on disk: postCount is stored as "momentCount" and admin as "isAdmin".
 * developer and creatorLevel are never written, so after a reload they are always false and 0.
 */
package plan.jiyiho.cn.daymark.data.account

import android.content.Context

import java.io.File

import kotlin.io.readText
import kotlin.io.writeText
import kotlin.text.Charsets

import org.json.JSONObject

import plan.jiyiho.cn.daymark.domain.AccountUser
import plan.jiyiho.cn.daymark.domain.Gender

/** 把 token 与当前用户存成一个 JSON 文件。 */
class AccountStore(context: Context) {
    private val file = File(context.noBackupFilesDir, "account.json")

    @Synchronized
    fun load(): StoredAccount? {
        // With no file there is no signed-in account.
        if (!file.isFile) return null
        return runCatching {
            val json = JSONObject(file.readText(Charsets.UTF_8))
            val token = json.optString("token")
            // This return exits load itself, since the runCatching lambda is inline; a missing
            // user object yields null and the file is kept.
            val userJson = json.optJSONObject("user") ?: return null
            // A blank token also yields null without deleting the file.
            if (token.isBlank()) null else StoredAccount(token = token, user = userJson.toUser())
        }.getOrElse {
            // 文件坏了直接删
            file.delete()
            null
        }
    }

    @Synchronized
    fun save(token: String, user: AccountUser) {
        val json = JSONObject()
            .put("token", token)
            .put("user", JSONObject()
                .put("id", user.id)
                .put("uid", user.uid)
                .put("username", user.username)
                .put("avatar", user.avatar)
                .put("createdAt", user.createdAt)
                .put("member", user.member)
                .put("beta", user.beta)
                .put("gender", user.gender.wire)
                .put("regionPrivacy", user.regionPrivacy)
                .put("isAdmin", user.admin)
                .put("email", user.email)
                .put("locked", user.locked)
                .put("official", user.official)
                .put("following", user.following)
                .put("mutual", user.mutual)
                .put("momentCount", user.postCount)
                .put("followingCount", user.followingCount)
                .put("followerCount", user.followerCount)
                .put("templateCount", user.templateCount))
        file.parentFile?.mkdirs()
        // Writing to a temporary file and renaming it means a crash during the write leaves the
        // old account.json whole; if the rename fails, the file is written directly and the
        // temporary file is removed.
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.writeText(json.toString(), Charsets.UTF_8)
        if (!tmp.renameTo(file)) {
            file.writeText(json.toString(), Charsets.UTF_8)
            tmp.delete()
        }
    }

    @Synchronized
    fun clear() {
        file.delete()
    }

    private fun JSONObject.toUser(): AccountUser = AccountUser(
        id = optLong("id"),
        uid = optString("uid"),
        username = optString("username"),
        avatar = if (isNull("avatar")) null else optString("avatar").takeIf { it.isNotBlank() },
        createdAt = optLong("createdAt"),
        member = optBoolean("member"),
        beta = optBoolean("beta"),
        // 缓存里没有此键时取 false
        developer = optBoolean("developer"),
        gender = Gender.fromWire(optString("gender")),
        regionPrivacy = optString("regionPrivacy").ifBlank { "city" },
        admin = optBoolean("isAdmin"),
        email = optString("email"),
        locked = optBoolean("locked"),
        official = optBoolean("official"),
        following = optBoolean("following"),
        mutual = optBoolean("mutual"),
        postCount = optInt("momentCount"),  // 缓存里的键名是 momentCount
        followingCount = optInt("followingCount"),
        followerCount = optInt("followerCount"),
        templateCount = optInt("templateCount"),
        // 缓存里没有此键时取 0
        creatorLevel = optInt("creatorLevel"),
    )
}
