/*
 * Compares files by modification timestamp.
 */
package plan.jiyiho.cn.daymark.data

import java.io.File
import java.util.Comparator

/** 按照最后修改时间排序, 最老的排序到开头, 在 trim 时使用 */
class TrimOrder : Comparator<File> {
    /**
     * lastModified gives 0 for missing or unreadable files, so those sort first.
     */
    override fun compare(
        o1: File, o2: File
    ) = compareValues(o1.lastModified(), o2.lastModified())
}
