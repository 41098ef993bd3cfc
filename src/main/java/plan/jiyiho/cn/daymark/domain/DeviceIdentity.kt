/*
 * Builds a device description string from build constants and vendor marketing-name system
 * properties, and derives a rear-screen flag from that name. Both public values are computed
 * lazily on first access and then cached; each relies on marketName, which returns null on any
 * failure so callers fall back to build fields or an empty string.
 */
package plan.jiyiho.cn.daymark.domain

import android.content.res.Resources
import android.os.Build

/**
 * 运行时设备识别：
 * 1. 用厂商营销名（取不到时用 [Build.MANUFACTURER] + [Build.MODEL]）、手机 / 平板与系统版本
 *    组出设备标识 [userAgent]。
 * 2. 厂商营销名（[marketName]）从系统属性读取。
 * 3. 后屏（[hasRearScreen]）：当前仅按小米的市场名识别。
 */
object DeviceIdentity {

    /** 尺寸分档：最小边宽度 ≥ 600dp 视作平板。懒求值。 */
    private val isTablet: Boolean by lazy {
        Resources.getSystem().configuration.smallestScreenWidthDp >= 600
    }

    /** 设备标识：`Daymark (Android 系统版本; Phone/Tablet; 设备名)`。
     *  设备名为空白时用 `Android`。 */
    val userAgent: String by lazy {
        // With no market name, "Google" plus "Pixel" gives "Google Pixel"; if both are empty or
        // "unknown", model is "" and becomes "Android" below.
        val maker = Build.MANUFACTURER.trim()
        // 无营销名时拼接厂商与型号，跳过空值和 "unknown"
        val model = marketName() ?: listOf(maker, Build.MODEL.trim())
            .filter { it.isNotEmpty() && it != "unknown" }
            .joinToString(" ")
        val formFactor = if (isTablet) "Tablet" else "Phone"
        "Daymark (Android ${Build.VERSION.RELEASE}; $formFactor; ${model.ifBlank { "Android" }})"
    }

    /** 是否有后屏：小米且市场名含 “17 Pro” / “18 Pro”（忽略大小写）。懒求值。 */
    val hasRearScreen: Boolean by lazy {
        // The manufacturer test short-circuits, so other brands never read system properties here.
        Build.MANUFACTURER.equals("xiaomi", ignoreCase = true) &&
            Regex("""1[78]\s*Pro""", RegexOption.IGNORE_CASE).containsMatchIn(marketName() ?: "")
    }

    /** 厂商营销名：按顺序读系统属性，取第一个有效值。空白、`"null"` 或含 `unknown` 算无；
     *  都取不到或读取出错时返回 null。 */
    private fun marketName(): String? = runCatching {
        // get is static, so invoke below passes a null receiver.
        val get = Class.forName("android.os.SystemProperties")
            .getMethod("get", String::class.java)
        listOf(
            "ro.product.marketname",
            "ro.product.vendor.marketname",
            "ro.product.odm.marketname",
            "ro.vivo.market.name",
        ).firstNotNullOfOrNull { key ->
            (get.invoke(null, key) as? String)?.trim()?.takeUnless {
                it.isBlank() || it == "null" || it.contains("unknown", ignoreCase = true)
            }
        }
    }.getOrNull()
}
