package plan.jiyiho.cn.daymark.data.account

import org.json.JSONObject
import plan.jiyiho.cn.daymark.domain.MpCheckin
import plan.jiyiho.cn.daymark.domain.MpOrder
import plan.jiyiho.cn.daymark.domain.MpOrderPage
import plan.jiyiho.cn.daymark.domain.MpPayload
import plan.jiyiho.cn.daymark.domain.MpProduct
import plan.jiyiho.cn.daymark.domain.MpRedeem
import plan.jiyiho.cn.daymark.domain.MpRule
import plan.jiyiho.cn.daymark.domain.MpSummary
import plan.jiyiho.cn.daymark.domain.MpTx
import plan.jiyiho.cn.daymark.domain.MpTxPage

/**
 * 按动作解析 `data` 负载；未知动作或缺关键字段时返回 null。
 */
fun parseMpPayload(action: String, data: JSONObject): MpPayload? = when (action) {
    "mp_summary" -> if (data.has("balance")) MpPayload.Summary(
        MpSummary(
            balance = data.optLong("balance"),
            totalEarned = data.optLong("totalEarned"),
            totalSpent = data.optLong("totalSpent"),
            checkedInToday = data.optBoolean("checkedInToday"),
            checkinAmount = data.optLong("checkinAmount"),
            streakDays = data.optLong("streakDays"),
        )
    ) else null

    "mp_rules" -> data.optJSONArray("list")?.let { arr ->
        MpPayload.Rules(
            List(arr.length()) { i ->
                val r = arr.optJSONObject(i) ?: return@List null
                // A missing key reads as "" through optString, so rows with no key, or a
                // whitespace-only key, are skipped.
                val key = r.optString("key").takeIf { it.isNotBlank() } ?: return@List null
                // Missing numbers default to 0, so a rule with no dailyCap reads as dailyCap = 0.
                MpRule(
                    key = key,
                    title = r.optString("title"),
                    family = r.optString("family"),
                    amount = r.optLong("amount"),
                    dailyCap = r.optInt("dailyCap"),
                    doneToday = r.optBoolean("doneToday"),
                )
            }.filterNotNull(),
        )
    }

    "mp_checkin" -> if (data.has("balance")) MpPayload.Checkin(
        MpCheckin(
            awarded = data.optLong("awarded"),
            balance = data.optLong("balance"),
            already = data.optBoolean("already"),
        )
    ) else null

    "mp_products" -> data.optJSONArray("list")?.let { arr ->
        MpPayload.Products(
            List(arr.length()) { i ->
                val p = arr.optJSONObject(i)
                // A missing or non-numeric id reads as 0 through optLong, so such rows are dropped
                // along with negative ids. Every kept product has a positive id.
                if (p == null || p.optLong("id") <= 0L) return@List null
                // Other fields are not checked. For example, a missing price becomes 0 and a
                // missing soldOut becomes false.
                MpProduct(
                    id = p.optLong("id"),
                    sku = p.optString("sku"),
                    kind = p.optString("kind"),
                    title = p.optString("title"),
                    subtitle = p.optString("subtitle"),
                    cover = p.optString("cover"),
                    detail = p.optString("detail"),
                    price = p.optLong("price"),
                    durationDays = p.optInt("durationDays"),
                    stock = p.optInt("stock"),
                    soldOut = p.optBoolean("soldOut"),
                    perUserLimit = p.optInt("perUserLimit"),
                    sortOrder = p.optInt("sortOrder"),
                    myCount = p.optInt("myCount"),
                )
            }.filterNotNull(),
        )
    }

    "mp_redeem" -> if (data.has("balance")) MpPayload.Redeem(
        MpRedeem(
            already = data.optBoolean("already"),
            balance = data.optLong("balance"),
            order = data.optJSONObject("order")?.let(::orderFrom),
        )
    ) else null

    "mp_orders" -> data.optJSONArray("list")?.let { arr ->
        MpPayload.Orders(
            MpOrderPage(
                list = List(arr.length()) { i -> arr.optJSONObject(i)?.let(::orderFrom) }.filterNotNull(),
                nextBefore = data.optLong("nextBefore"),
                hasMore = data.optBoolean("hasMore"),
            )
        )
    }

    "mp_transactions" -> data.optJSONArray("list")?.let { arr ->
        MpPayload.Ledger(
            MpTxPage(
                list = List(arr.length()) { i ->
                    val t = arr.optJSONObject(i) ?: return@List null
                    // No field is required here. Any object row is kept, and absent fields fall
                    // back to "", 0 or false. Only non-object entries are dropped.
                    MpTx(
                        txNo = t.optString("txNo"),
                        direction = t.optString("direction"),
                        kind = t.optString("kind"),
                        amount = t.optLong("amount"),
                        title = t.optString("title"),
                        status = t.optString("status"),
                        createdAt = t.optLong("createdAt"),
                        bizKey = t.optString("bizKey"),
                    )
                }.filterNotNull(),
                nextBefore = data.optLong("nextBefore"),
                hasMore = data.optBoolean("hasMore"),
            )
        )
    }

    else -> null
}

/**
 * Returns null when orderNo is missing or blank. In "mp_orders" such a row is dropped from the
 * page. In "mp_redeem" the payload is still returned, with order set to null.
 */
private fun orderFrom(row: JSONObject): MpOrder? {
    val orderNo = row.optString("orderNo")
    if (orderNo.isBlank()) return null
    return MpOrder(
        orderNo = orderNo,
        productId = row.optLong("productId"),
        kind = row.optString("kind"),
        title = row.optString("title"),
        price = row.optLong("price"),
        status = row.optString("status"),
        createdAt = row.optLong("createdAt"),
        grantedAt = row.optLong("grantedAt"),
    )
}
