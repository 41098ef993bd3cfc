package plan.jiyiho.cn.daymark.data

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import java.util.UUID

/**
 * 聊天背景图库 —— 每个账号一组自己的图片（按 uid 分目录）。
 * 按对话记录选中的图，并记录库内文件与其上传名之间的对应。
 */
object ChatBgStore {

    private const val ROOT = "chat-bg"
    private const val PREFS = "daymark_chat_bg"
    private const val UPLOADED_PREFIX = "up_" // 本地文件名 -> 上传名
    private const val LOCAL_PREFIX = "rev_" // 上传名 -> 本地文件名

    /** 该账号库里的 jpg 图，按修改时间从新到旧排。 */
    fun list(context: Context, uid: Long): List<File> =
        accountDir(context, uid).listFiles { f -> f.isFile && f.extension == "jpg" }
            ?.sortedByDescending { it.lastModified() }
            .orEmpty()

    /** 导入一张图进库：复制成库内副本。返回副本文件；失败返回 null。 */
    fun add(context: Context, uid: Long, incoming: File): File? {
        val dir = accountDir(context, uid).apply { mkdirs() }
        val dest = File(dir, "${UUID.randomUUID()}.jpg")
        // copyTo does not overwrite and throws if dest already exists. An empty copy also counts
        // as failure, and the partial file is removed.
        val ok = runCatching { incoming.copyTo(dest); dest.length() > 0 }.getOrDefault(false)
        if (!ok) dest.delete()
        return dest.takeIf { ok }
    }

    /** 该对话选中的库内图；未选或文件已不在库里返回 null。 */
    fun selected(context: Context, uid: Long, peerId: Long): File? {
        val name = prefs(context).getString(key(uid, peerId), null) ?: return null
        val dir = accountDir(context, uid)
        val file = File(dir, name)
        // A stored name that contains a path separator resolves outside the directory and is
        // rejected. A stale selection stays in prefs and only yields null here.
        if (file.parentFile?.absolutePath == dir.absolutePath && file.isFile) return file
        return null
    }

    fun select(context: Context, uid: Long, peerId: Long, file: File) {
        prefs(context).edit().putString(key(uid, peerId), file.name).apply()
    }

    fun clearSelection(context: Context, uid: Long, peerId: Long) {
        prefs(context).edit().remove(key(uid, peerId)).apply()
    }

    /**
     * 删一张库内背景：删文件，并清掉它的上传名映射。
     */
    fun delete(context: Context, uid: Long, file: File): Boolean {
        // 只许删库内背景：目录越不过账号根，也删不了别的私有文件。
        if (file.parentFile?.absolutePath != accountDir(context, uid).absolutePath) return false
        if (!file.delete()) return false
        // The uploaded name is read before removal because it is the only way to find the matching
        // rev_ key. Selection keys that named this file stay in prefs and resolve to null
        // afterwards.
        val uploaded = prefs(context).getString(UPLOADED_PREFIX + file.name, null)
        prefs(context).edit().apply {
            remove(UPLOADED_PREFIX + file.name)
            if (uploaded != null) remove(LOCAL_PREFIX + uploaded)
        }.apply()
        return true
    }

    /** 把字节写成库内新图；失败返回 null。 */
    fun storeBytes(context: Context, uid: Long, bytes: ByteArray): File? {
        val dir = accountDir(context, uid).apply { mkdirs() }
        val dest = File(dir, "${UUID.randomUUID()}.jpg")
        // An empty byte array writes a zero-length file, which is treated as failure and deleted.
        val ok = runCatching { dest.writeBytes(bytes); dest.length() > 0 }.getOrDefault(false)
        if (!ok) dest.delete()
        return dest.takeIf { ok }
    }

    /**
     * 按上传名找回库内本地文件：先查 rev_ 索引，没有再反查 up_ 记录，找到后补写索引。
     */
    fun localFor(context: Context, uid: Long, imageName: String): File? {
        if (imageName.isBlank()) return null
        val p = prefs(context)
        val dir = accountDir(context, uid)
        val cached = p.getString(LOCAL_PREFIX + imageName, null)
        // Without a rev_ entry, this scans every pref for an up_ key whose value equals imageName
        // and takes the first match.
        val own = cached
            ?: p.all.entries.firstOrNull { it.key.startsWith(UPLOADED_PREFIX) && it.value == imageName }
                ?.key?.removePrefix(UPLOADED_PREFIX)
            ?: return null
        val file = File(dir, own)
        if (file.parentFile?.absolutePath != dir.absolutePath || !file.isFile) return null
        // The index is backfilled only when the name came from the scan, so the next lookup can
        // skip the scan.
        if (cached == null) p.edit().putString(LOCAL_PREFIX + imageName, own).apply()
        return file
    }

    /** 该图记下的上传名；没有则返回 null。 */
    fun uploadedName(context: Context, file: File): String? =
        prefs(context).getString(UPLOADED_PREFIX + file.name, null)

    /** 记下该文件的上传名，并写上传名 -> 文件名的索引。 */
    fun rememberUploadedName(context: Context, file: File, name: String) {
        if (name.isBlank()) return
        prefs(context).edit()
            .putString(UPLOADED_PREFIX + file.name, name)
            .putString(LOCAL_PREFIX + name, file.name)
            .apply()
    }

    private fun accountDir(context: Context, uid: Long): File = File(context.filesDir, "$ROOT/$uid")

    private fun prefs(context: Context): SharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * For uid 7 and peer 3 the key is sel_7_3.
     */
    private fun key(uid: Long, peerId: Long) = "sel_${uid}_${peerId}"
}
