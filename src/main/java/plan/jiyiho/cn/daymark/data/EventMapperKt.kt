/*
 * Typed nullable column readers for Cursor. Each looks up the column index and returns null when
 * the column is absent (index below 0) or its value is SQL null; otherwise it returns the typed
 * value.
 */
@file:JvmName("EventMapperKt")

package plan.jiyiho.cn.daymark.data

import android.database.Cursor

fun Cursor.string(column: String): String? =
    getColumnIndex(column).takeIf { it >= 0 && !isNull(it) }?.let(::getString)

fun Cursor.long_(column: String): Long? =
    getColumnIndex(column).takeIf { it >= 0 && !isNull(it) }?.let(::getLong)

fun Cursor.int_(column: String): Int? =
    getColumnIndex(column).takeIf { it >= 0 && !isNull(it) }?.let(::getInt)

fun Cursor.double_(column: String): Double? =
    getColumnIndex(column).takeIf { it >= 0 && !isNull(it) }?.let(::getDouble)
