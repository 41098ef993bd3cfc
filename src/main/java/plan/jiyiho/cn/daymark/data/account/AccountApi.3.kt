package plan.jiyiho.cn.daymark.data.account

import org.json.JSONArray
import org.json.JSONObject
import plan.jiyiho.cn.daymark.domain.LoginDevice
import plan.jiyiho.cn.daymark.domain.QqBinding
import plan.jiyiho.cn.daymark.domain.SubsidyDraw
import plan.jiyiho.cn.daymark.domain.SubsidyPlanState

class AccountApi {
    suspend fun bindQq(token: String, qq: String): QqBinding {
        val response = request("qq_bind", method = "POST", token = token, body = JSONObject().put("qq", qq))
        // Missing fields read as an empty qq string and community false.
        return QqBinding(
            qq = response.optString("qq"),
            community = response.optBoolean("community")
        )
    }

    suspend fun unbindQq(token: String): QqBinding {
        val response = request("qq_unbind", method = "POST", token = token)
        return QqBinding(
            qq = response.optString("qq"),
            community = response.optBoolean("community")
        )
    }

    suspend fun activityState(token: String): ActivityState {
        return parseActivityState(request("activity_state", token = token))
    }

    suspend fun activityClaim(token: String, item: String) {
        request("activity_claim", method = "POST", token = token, body = JSONObject().put("item", item))
    }

    suspend fun activityBind(token: String, pf: String, acc: String) {
        request("activity_bind", method = "POST", token = token, body = JSONObject().put("pf", pf).put("acc", acc))
    }

    suspend fun createOrder(token: String, plan: String, method: String, subsidyCode: String? = null) {
        val body = JSONObject().put("plan", plan).put("method", method)
        // A null or blank code leaves "subsidy_code" out of the body entirely rather than sending
        // an empty value.
        if (!subsidyCode.isNullOrBlank()) body.put("subsidy_code", subsidyCode)
        request("order", method = "POST", token = token, body = body)
    }

    suspend fun subsidyStatus(token: String): Map<String, SubsidyPlanState> {
        // A missing or non-object "plans" field yields an empty map, not an error.
        val plans = request("subsidy_status", token = token).optJSONObject("plans") ?: return emptyMap()
        val result = mutableMapOf<String, SubsidyPlanState>()
        val keys = plans.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            // Entries that are not JSON objects are skipped. Two entries that resolve to the same
            // plan name keep only the one read last.
            val item = plans.optJSONObject(key) ?: continue
            // An entry without its own plan name is keyed by its map key.
            result[item.optString("plan").ifBlank { key }] = SubsidyPlanState(
                plan = item.optString("plan").ifBlank { key },
                planLabel = item.optString("planLabel"),
                price = item.optInt("price"),
                canDraw = item.optBoolean("canDraw"),
                activeDraw = item.optJSONObject("active")?.let(::parseSubsidyDraw),
                lastReleased = item.optJSONObject("lastReleased")?.let(::parseSubsidyDraw),
                canDrawBonus = item.optBoolean("canDrawBonus"),
                bonusUsed = item.optBoolean("bonusUsed"),
                bonusDraw = item.optJSONObject("bonusActive")?.let(::parseSubsidyDraw)
            )
        }
        return result
    }

    suspend fun subsidyDraw(token: String, plan: String, kind: String = "standard"): SubsidyDraw {
        // getJSONObject throws a JSONException when the response has no "draw" object, so a
        // missing draw fails loudly instead of defaulting like the opt reads elsewhere.
        return parseSubsidyDraw(request("subsidy_draw", method = "POST", token = token, body = JSONObject().put("plan", plan).put("kind", kind)).getJSONObject("draw"))
    }

    suspend fun changePassword(token: String, current: String, next: String) {
        request("password", method = "POST", token = token, body = JSONObject().put("current", current).put("new", next))
    }

    suspend fun loginDevices(token: String): LoginDevicePage {
        val data = request("sessions", token = token)
        // A missing "devices" array gives an empty device list.
        val array = data.optJSONArray("devices") ?: JSONArray()
        return LoginDevicePage(
            devices = buildList {
                for (index in 0 until array.length()) {
                    // Non-object array elements are dropped, so the list can be shorter than the
                    // array.
                    val item = array.optJSONObject(index) ?: continue
                    add(
                        LoginDevice(
                            id = item.optLong("id"),
                            current = item.optBoolean("current"),
                            favorite = item.optBoolean("favorite"),
                            label = item.optString("label"),
                            platform = item.optString("platform"),
                            ip = item.optString("ip"),
                            region = item.optString("region"),
                            lastSeenAt = item.optLong("lastSeenAt"),
                            createdAt = item.optLong("createdAt")
                        )
                    )
                }
            },
            member = data.optBoolean("member")
        )
    }

    suspend fun setDeviceFavorite(token: String, sessionId: Long, favorite: Boolean) {
        // The favorite flag goes out as 1 or 0, not as a JSON boolean.
        request("session_favorite", method = "POST", token = token, body = JSONObject().put("session_id", sessionId).put("favorite", if (favorite) 1 else 0))
    }

    suspend fun logoutDevice(token: String, sessionId: Long) {
        request("session_logout", method = "POST", token = token, body = JSONObject().put("session_id", sessionId))
    }

    suspend fun logoutOtherDevices(token: String): Int {
        // A missing "removed" field reads as 0.
        return request("sessions_logout_others", method = "POST", token = token).optInt("removed")
    }

    suspend fun sendEmailCode(token: String, email: String, purpose: String): Boolean {
        // A missing "sent" field reads as false.
        return request("email_code", method = "POST", token = token, body = JSONObject().put("email", email).put("purpose", purpose)).optBoolean("sent")
    }
}
