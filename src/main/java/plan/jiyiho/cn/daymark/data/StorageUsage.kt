/*
 * Holds byte counts for app storage categories plus the device's total and free space, with
 * derived sums.
 */
package plan.jiyiho.cn.daymark.data

data class StorageUsage(
    val cache: Long = 0,
    val photos: Long = 0,
    val database: Long = 0,
    val temp: Long = 0,
    val apk: Long = 0,
    val phoneTotal: Long = 0,
    val phoneFree: Long = 0,
) {
    val total: Long get() = cache + photos + database + temp + apk
    /**
     * Clamped at zero, so a free value larger than the total gives 0 rather than a negative
     * number.
     */
    val phoneUsed: Long get() = (phoneTotal - phoneFree).coerceAtLeast(0)
}
