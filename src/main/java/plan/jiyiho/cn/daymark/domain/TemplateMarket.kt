/*
 * Turns a market template's access type and access state into tag appearance (style, icon, text)
 * and short availability notes, formats cooldown deadlines and counts for display, and rebuilds
 * publishing limits from server error text. tagSpec reads the access state first and falls back to
 * the access type, while cardTagSpec uses only the access type. Remaining days come from the grant
 * and the caller's now, so the same template can give different text at different times. The
 * functions keep no shared state.
 */
package plan.jiyiho.cn.daymark.domain

import java.util.Calendar
import java.util.Locale

/** 由模板获取方式 [access] 派生的卡片态标签外观。 */
@Suppress("CyclomaticComplexMethod")
fun MarketTemplate.cardTagSpec(): TemplateTagSpec = when (access) {
    "member" -> TemplateTagSpec(TemplateTagStyle.MEMBER, TemplateTagIcon.CROWN, "会员专属")
    "follow" -> TemplateTagSpec(TemplateTagStyle.FOLLOW, TemplateTagIcon.PLUS, "关注解锁")
    "member_or_follow" ->
        TemplateTagSpec(TemplateTagStyle.FOLLOW, TemplateTagIcon.CROWN, "会员 · 关注解锁")
    "price" -> TemplateTagSpec(
        TemplateTagStyle.PLAIN,
        TemplateTagIcon.FREE,
        (if (memberFree) "会员免费 · " else "") + "$price 迹点",
    )
    "trial" -> TemplateTagSpec(TemplateTagStyle.PLAIN, TemplateTagIcon.CLOCK, "试用 $trialDays 天")
    "subscribe" -> TemplateTagSpec(
        TemplateTagStyle.PLAIN,
        TemplateTagIcon.CLOCK,
        if (memberFree) "会员免一期 · 订阅" else "订阅 $price 迹点 / $subscribeDays 天",
    )
    else -> TemplateTagSpec(TemplateTagStyle.PLAIN, TemplateTagIcon.FREE, "免费")
}

/**
 * 一条实例模板按获取状态与当前时间派生的完整标签外观。
 * 优先按 [accessState] 的状态取值；状态不属已知取值时按 [access] 回退。
 */
fun MarketTemplate.tagSpec(now: Long): TemplateTagSpec {
    val grant = accessState.grant
    // With no grant, daysLeft is 0; only the ownedTrial and ownedSub labels use it.
    val daysLeft = grant?.daysLeft(now) ?: 0
    // In the fallback branch, member_or_follow gets the PLUS icon, and price and subscribe show
    // accessLabel as is. cardTagSpec instead uses CROWN and builds its own text.
    return when (accessState.state) {
        "memberOnly", "memberGet" ->
            TemplateTagSpec(TemplateTagStyle.MEMBER, TemplateTagIcon.CROWN, "会员专属")
        "ownedPerm" ->
            TemplateTagSpec(TemplateTagStyle.OWNED, TemplateTagIcon.CHECK, "已永久拥有")
        "ownedMember" ->
            TemplateTagSpec(TemplateTagStyle.OWNED, TemplateTagIcon.CHECK, "会员期内")
        "ownedTrial" ->
            TemplateTagSpec(TemplateTagStyle.OWNED, TemplateTagIcon.CLOCK, "试用剩 $daysLeft 天")
        "ownedSub" ->
            TemplateTagSpec(TemplateTagStyle.OWNED, TemplateTagIcon.CLOCK, "订阅本期剩 $daysLeft 天")
        "cooling" ->
            TemplateTagSpec(TemplateTagStyle.COOLED, TemplateTagIcon.COOL, "解锁冷却中")
        "trialUsed", "trialOver", "subOver" ->
            TemplateTagSpec(
                TemplateTagStyle.COOLED,
                TemplateTagIcon.LOCK,
                accessLabel.ifBlank { "已到期" },
            )
        else -> when (access) {
            "member" -> TemplateTagSpec(TemplateTagStyle.MEMBER, TemplateTagIcon.CROWN, "会员专属")
            "follow" -> TemplateTagSpec(TemplateTagStyle.FOLLOW, TemplateTagIcon.PLUS, "关注解锁")
            "member_or_follow" ->
                TemplateTagSpec(TemplateTagStyle.FOLLOW, TemplateTagIcon.PLUS, "会员 · 关注解锁")
            "price" -> TemplateTagSpec(TemplateTagStyle.PLAIN, TemplateTagIcon.FREE, accessLabel)
            "trial" ->
                TemplateTagSpec(TemplateTagStyle.PLAIN, TemplateTagIcon.CLOCK, "试用 $trialDays 天")
            "subscribe" ->
                TemplateTagSpec(TemplateTagStyle.PLAIN, TemplateTagIcon.CLOCK, accessLabel)
            else -> TemplateTagSpec(TemplateTagStyle.PLAIN, TemplateTagIcon.FREE, accessLabel)
        }
    }
}

/** 一条实例模板获取后的可用期限说明行。 */
fun MarketTemplate.afterGrantLine(): String = when {
    access == "trial" -> "试用期内可无限次使用"
    access == "member" -> "会员期内可用，到期后重新开通即恢复"
    // member_or_follow gives the member-period line only in state memberGet; in any other state it
    // falls through to the permanent line.
    access == "member_or_follow" && accessState.state == "memberGet" ->
        "会员期内可用；关注作者获取则为永久"
    access == "subscribe" -> "一期到期后需续费才能继续使用"
    else -> "永久可用，取关不影响"
}

/** 已获取态的一句说明（如"试用剩 5 天"）；不适用返回 null。 */
fun MarketTemplate.ownedNote(now: Long): String? = when (accessState.state) {
    "ownedTrial" -> "试用剩 ${accessState.grant?.daysLeft(now) ?: 0} 天"
    "ownedSub" -> "本期剩 ${accessState.grant?.daysLeft(now) ?: 0} 天"
    "ownedMember" -> "会员期内可用"
    else -> null
}

/** 把冷却截止时间格式化为本地时区的"M月d日 HH:mm"。 */
fun formatCooldownTime(millis: Long): String {
    // The Calendar uses the device's default time zone, so one instant can print differently on
    // different devices.
    val cal = Calendar.getInstance()
    cal.timeInMillis = millis
    // MONTH is zero-based, hence the +1: January 3 at 9:05 gives "1月3日 09:05".
    return "${cal.get(Calendar.MONTH) + 1}月${cal.get(Calendar.DAY_OF_MONTH)}日 " +
        "${cal.get(Calendar.HOUR_OF_DAY).pad2()}:${cal.get(Calendar.MINUTE).pad2()}"
}

/** 把冷却截止相对当前时间的剩余毫秒格式化为"还剩 X 小时 XX 分"。 */
fun formatCooldownLeft(millis: Long, now: Long): String {
    // Clamping to 0 means a passed deadline prints "还剩 0 小时 00 分" rather than negative numbers.
    val left = (millis - now).coerceAtLeast(0L)
    val h = left / 3_600_000L
    // Hours are not capped at 24: 5,400,000 ms left gives h=1, m=30, so "还剩 1 小时 30 分".
    val m = (left % 3_600_000L) / 60_000L
    return "还剩 ${h} 小时 ${m.pad2()} 分"
}

private fun Long.pad2(): String = if (this < 10) "0$this" else "$this"

/**
 * The Int overload serves Calendar fields; the Long one serves the minutes above.
 */
private fun Int.pad2(): String = if (this < 10) "0$this" else "$this"

/** 2300 → "2.3k"；1000（整 k）→ "1k"。 */
fun formatCount(n: Int): String {
    // Values under 1000, negatives included, print unchanged.
    if (n < 1000) return "$n"
    val k = n / 1000.0
    // Locale.US keeps "." as the decimal mark so removeSuffix(".0") can match: 12000 gives "12.0",
    // then "12", then "12k".
    val s = "%.1f".format(Locale.US, k).removeSuffix(".0")
    return "${s}k"
}

/**
 * 服务端报错的解析兜底：从报错文案中解析迹点区间与试用天数枚举，
 * 无法解析的字段沿用原值；原值为空时从默认值起。
 */
fun TemplatePublishLimits?.mergedFromServerMessage(message: String?): TemplatePublishLimits {
    var out = this ?: TemplatePublishLimits()
    // A null or blank message returns the base limits unchanged.
    if (message.isNullOrBlank()) return out
    // Reads a price range such as "1-5 MP" as 1 and 5; the upper bound is the number just
    // before "MP".
    val range = Regex("(\\d+)\\D{1,3}(\\d+)\\s*MP").find(message)?.destructured
    // toIntOrNull gives null for a number too large for Int, and that bound then keeps its old
    // value.
    val pmin = range?.component1()?.toIntOrNull()
    val pmax = range?.component2()?.toIntOrNull()
    // The lazy match stops at the first "天": "试用天数只能是3、7、14天" gives [3, 7, 14]. Empty pieces and
    // zeros are dropped.
    val trials = Regex("试用天数只能是([\\d\\D]*?)天").find(message)?.groupValues?.getOrNull(1)
        ?.split(Regex("[^0-9]+"))?.mapNotNull { it.toIntOrNull() }?.filter { it > 0 }
    // Each field falls back on its own, so a message with only a price range keeps the old trial
    // days.
    out = out.copy(
        priceMin = pmin ?: out.priceMin,
        priceMax = pmax ?: out.priceMax,
        trialDays = if (trials.isNullOrEmpty()) out.trialDays else trials,
    )
    return out
}
