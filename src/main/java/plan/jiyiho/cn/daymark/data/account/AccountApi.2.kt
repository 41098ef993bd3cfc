package plan.jiyiho.cn.daymark.data.account

import org.json.JSONArray
import org.json.JSONObject
import plan.jiyiho.cn.daymark.domain.AccountUser
import plan.jiyiho.cn.daymark.domain.Gender
import plan.jiyiho.cn.daymark.domain.MemberPlan
import plan.jiyiho.cn.daymark.domain.Membership
import plan.jiyiho.cn.daymark.domain.PayMethod
import plan.jiyiho.cn.daymark.domain.PendingOrder

// 日迹账号客户端
class AccountApi(
    private val baseUrl: String = "https://server.example/daymark-api/index.php",
    private val feedCache: FeedCache? = null,
) {

    // 旧贴纸代码对应的表情
    private val LegacyStickerGlyphs: Map<String, String> = mapOf(
        "hi" to "\uD83D\uDE42",
        "ok" to "\uD83D\uDC4C",
        "busy" to "\uD83E\uDD14",
        "thanks" to "\uD83D\uDE4F",
        "wow" to "\uD83E\uDD29",
        "hug" to "\uD83E\uDD17",
    )

    // ---- 注册与登录 ----

    suspend fun register(email: String, code: String, username: String, password: String): AuthResult {
        val body = JSONObject()
            .put("email", email).put("code", code)
            .put("username", username).put("password", password)
        val data = request("register", method = "POST", body = body)
        // getString and getJSONObject throw JSONException when the token or user is missing, so a
        // partial success response fails here.
        return AuthResult(data.getString("token"), parseUser(data.getJSONObject("user")))
    }

    // 检查名字是否可用：可用 true、占用 false、接口失败或无结果 null
    suspend fun checkName(username: String): Boolean? {
        val body = JSONObject().put("username", username)
        val data = try {
            request("check_name", method = "POST", body = body)
        } catch (_: ApiException) {
            // Only ApiException becomes null; any other failure still propagates to the caller.
            return null
        }
        // The has() check keeps a missing "available" key as null, because optBoolean alone would
        // report it as false, meaning taken.
        return if (data.has("available")) data.optBoolean("available") else null
    }

    suspend fun login(identifier: String, password: String): AuthResult {
        val body = JSONObject().put("identifier", identifier).put("password", password)
        val data = request("login", method = "POST", body = body)
        return AuthResult(data.getString("token"), parseUser(data.getJSONObject("user")))
    }

    suspend fun logout(token: String) {
        request("logout", method = "POST", token = token)
    }

    suspend fun me(token: String): AccountUser {
        val data = request("me", token = token)
        return parseUser(data.getJSONObject("user"))
    }

    // 修改用户名
    suspend fun rename(token: String, username: String): AccountUser {
        val body = JSONObject().put("username", username)
        val data = request("rename", method = "POST", token = token, body = body)
        return parseUser(data.getJSONObject("user"))
    }

    // 设置性别
    suspend fun setGender(token: String, gender: Gender): AccountUser {
        val body = JSONObject().put("gender", gender.wire)
        val data = request("gender", method = "POST", token = token, body = body)
        return parseUser(data.getJSONObject("user"))
    }

    // 设置位置可见度
    suspend fun setRegionPrivacy(token: String, mode: String): AccountUser {
        val body = JSONObject().put("mode", mode)
        val data = request("region_privacy", method = "POST", token = token, body = body)
        return parseUser(data.getJSONObject("user"))
    }

    // ---- 会员 ----

    suspend fun membership(token: String): Membership {
        val data = request("membership", token = token)

        val plans = mutableListOf<MemberPlan>()
        // A missing "plans" array yields an empty list instead of an error.
        val planArr = data.optJSONArray("plans") ?: JSONArray()
        for (i in 0 until planArr.length()) {
            // Entries that are not JSON objects are skipped rather than failing the whole list.
            val obj = planArr.optJSONObject(i) ?: continue
            plans += MemberPlan(
                obj.optString("key"), obj.optString("label"),
                obj.optInt("price"), obj.optInt("days"),
            )
        }

        val methods = mutableListOf<PayMethod>()
        val methodArr = data.optJSONArray("methods") ?: JSONArray()
        for (i in 0 until methodArr.length()) {
            val obj = methodArr.optJSONObject(i) ?: continue
            val qr = obj.optString("qr")
            // Payment methods without a usable QR string are dropped, since optString gives an
            // empty string when the key is missing.
            if (qr.isBlank()) continue
            methods += PayMethod(obj.optString("key"), obj.optString("label"), qr)
        }

        // No "pending" object means no pending order; within one, missing numbers default to 0 and
        // missing strings to "".
        val pendingObj = data.optJSONObject("pending")
        val pending = pendingObj?.let {
            PendingOrder(
                it.optLong("id"), it.optString("plan"), it.optString("planLabel"),
                it.optInt("amount"), it.optString("method"), it.optLong("createdAt"),
                subsidyCode = it.optString("subsidyCode"), subsidyAmount = it.optInt("subsidyAmount"),
                bonusCode = it.optString("bonusCode"), bonusAmount = it.optInt("bonusAmount"),
                totalSubsidy = it.optInt("totalSubsidy"),
            )
        }

        // Absent fields fall back to defaults: member false, memberUntil 0, empty group and qq.
        return Membership(
            member = data.optBoolean("member"),
            memberUntil = data.optLong("memberUntil"),
            plans = plans,
            group = data.optString("group"),
            methods = methods,
            pending = pending,
            qq = data.optString("qq"),
            community = data.optBoolean("community"),
        )
    }

}
