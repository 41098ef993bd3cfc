package plan.jiyiho.cn.daymark.ui.mp

import org.json.JSONObject
import plan.jiyiho.cn.daymark.domain.MpProduct
import plan.jiyiho.cn.daymark.domain.MpRule
import plan.jiyiho.cn.daymark.domain.MpSummary
import plan.jiyiho.cn.daymark.domain.MpTx

// ===== JSON read/write per model =====

private fun MpSummary.toJson(): JSONObject {
    return JSONObject()
        .put("balance", balance)
        .put("totalEarned", totalEarned)
        .put("totalSpent", totalSpent)
        .put("checkedInToday", checkedInToday)
        .put("checkinAmount", checkinAmount)
        .put("streakDays", streakDays)
}

/**
 * Each optLong and optBoolean falls back to 0 or false. A partial or empty object still yields a
 * summary, with zeroed counts and unchecked status.
 */
internal fun summaryFromJson(json: JSONObject): MpSummary {
    return MpSummary(
        balance = json.optLong("balance"),
        totalEarned = json.optLong("totalEarned"),
        totalSpent = json.optLong("totalSpent"),
        checkedInToday = json.optBoolean("checkedInToday"),
        checkinAmount = json.optLong("checkinAmount"),
        streakDays = json.optLong("streakDays")
    )
}

private fun MpTx.toJson(): JSONObject {
    return JSONObject()
        .put("txNo", txNo)
        .put("direction", direction)
        .put("kind", kind)
        .put("amount", amount)
        .put("title", title)
        .put("status", status)
        .put("createdAt", createdAt)
        .put("bizKey", bizKey)
}

/**
 * optString turns a missing txNo into an empty string. ifBlank rejects that, and whitespace-only
 * values too, so no transaction is built without an id.
 */
internal fun txFromJson(json: JSONObject): MpTx? {
    val txNo = json.optString("txNo").ifBlank { return null }
    return MpTx(
        txNo = txNo,
        direction = json.optString("direction"),
        kind = json.optString("kind"),
        amount = json.optLong("amount"),
        title = json.optString("title"),
        status = json.optString("status"),
        createdAt = json.optLong("createdAt"),
        bizKey = json.optString("bizKey")
    )
}

private fun MpRule.toJson(): JSONObject {
    return JSONObject()
        .put("key", key)
        .put("title", title)
        .put("family", family)
        .put("amount", amount)
        .put("dailyCap", dailyCap)
        .put("doneToday", doneToday)
}

/**
 * A rule whose key is missing or blank yields null, just as a transaction without txNo does.
 */
internal fun ruleFromJson(json: JSONObject): MpRule? {
    val key = json.optString("key").ifBlank { return null }
    return MpRule(
        key = key,
        title = json.optString("title"),
        family = json.optString("family"),
        amount = json.optLong("amount"),
        dailyCap = json.optInt("dailyCap"),
        doneToday = json.optBoolean("doneToday")
    )
}

/**
 * These key names must match the ones productFromJson reads. A renamed key silently reads back as
 * its default.
 */
private fun MpProduct.toJson(): JSONObject {
    return JSONObject()
        .put("id", id)
        .put("sku", sku)
        .put("kind", kind)
        .put("title", title)
        .put("subtitle", subtitle)
        .put("cover", cover)
        .put("detail", detail)
        .put("price", price)
        .put("durationDays", durationDays)
        .put("stock", stock)
        .put("soldOut", soldOut)
        .put("perUserLimit", perUserLimit)
        .put("sortOrder", sortOrder)
        .put("myCount", myCount)
}

/**
 * A missing or non-numeric id reads as 0. Any product without a positive id is therefore returned
 * as null instead of being built with a placeholder id.
 */
internal fun productFromJson(json: JSONObject): MpProduct? {
    val id = json.optLong("id").takeIf { it > 0L } ?: return null
    return MpProduct(
        id = id,
        sku = json.optString("sku"),
        kind = json.optString("kind"),
        title = json.optString("title"),
        subtitle = json.optString("subtitle"),
        cover = json.optString("cover"),
        detail = json.optString("detail"),
        price = json.optLong("price"),
        durationDays = json.optInt("durationDays"),
        stock = json.optInt("stock"),
        soldOut = json.optBoolean("soldOut"),
        perUserLimit = json.optInt("perUserLimit"),
        sortOrder = json.optInt("sortOrder"),
        myCount = json.optInt("myCount")
    )
}
