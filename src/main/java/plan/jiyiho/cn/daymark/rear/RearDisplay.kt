package plan.jiyiho.cn.daymark.rear

import android.content.Context
import android.hardware.display.DisplayManager
import android.os.Build
import android.util.DisplayMetrics
import android.view.Display
import android.view.RoundedCorner
import kotlin.math.roundToInt

/**
 * 背屏（副屏）信息：系统里默认屏之外的那块屏。没有就返回 null。
 */
object RearDisplay {

    /**
     * [widthPx]/[heightPx] 为背屏真实像素；四个 cutout 为挖孔安全边距（读不到为 0）；
     * [cornerRadiusPx] 为屏幕圆角（读不到为 0）；[areaLeft] 为左侧镜头区宽度（碑文内容从其右边开始）。
     */
    data class RearInfo(
        val displayId: Int,
        val widthPx: Int,
        val heightPx: Int,
        val cutoutLeft: Int,
        val cutoutTop: Int,
        val cutoutRight: Int,
        val cutoutBottom: Int,
        val cornerRadiusPx: Int,
        val areaLeft: Int,
    )

    fun info(context: Context): RearInfo? {
        val dm = context.getSystemService(DisplayManager::class.java) ?: return null
        val display = dm.displays.firstOrNull { it.displayId != Display.DEFAULT_DISPLAY } ?: return null
        val metrics = DisplayMetrics()
        @Suppress("DEPRECATION")
        display.getRealMetrics(metrics)
        val cutout = if (Build.VERSION.SDK_INT >= 29) runCatching { display.cutout }.getOrNull() else null
        val left = cutout?.safeInsetLeft ?: 0
        val top = cutout?.safeInsetTop ?: 0
        val right = cutout?.safeInsetRight ?: 0
        val bottom = cutout?.safeInsetBottom ?: 0
        val corner = if (Build.VERSION.SDK_INT >= 31) {
            runCatching { display.getRoundedCorner(RoundedCorner.POSITION_TOP_LEFT)?.radius }.getOrNull() ?: 0
        } else 0
        // 镜头区：挖孔最长的一边；读不到挖孔时按短边比例估（904×572 的设计屏上为 296）。
        val area = maxOf(left, top, right, bottom).takeIf { it > 0 }
            ?: (minOf(metrics.widthPixels, metrics.heightPixels) * 0.5175f).roundToInt()
        return RearInfo(display.displayId, metrics.widthPixels, metrics.heightPixels, left, top, right, bottom, corner, area)
    }
}
