/*
 * Decides whether a release is newer than the installed app, using build codes when both are
 * positive, otherwise comparing dotted version names.
 */
@file:JvmName("UpdateRepositoryKt")

package plan.jiyiho.cn.daymark.data.update

/** 双方构建号都有效时按构建号比较，否则按版本名逐段数字比较。 */
fun UpdateRelease.isNewerThan(installedCode: Long, installedName: String): Boolean {
    if (versionCode > 0L && installedCode > 0L) return versionCode > installedCode
    return compareVersion(versionName, installedName) > 0
}

private fun compareVersion(left: String, right: String): Int {
    // Non-numeric segments are dropped and missing ones count as 0, so "1.2" equals "1.2.0" and
    // "1.10" beats "1.9".
    val a = left.split('.').mapNotNull { it.toIntOrNull() }
    val b = right.split('.').mapNotNull { it.toIntOrNull() }
    val count = maxOf(a.size, b.size)
    for (index in 0 until count) {
        val x = a.getOrElse(index) { 0 }
        val y = b.getOrElse(index) { 0 }
        if (x != y) return x.compareTo(y)
    }
    return 0
}
