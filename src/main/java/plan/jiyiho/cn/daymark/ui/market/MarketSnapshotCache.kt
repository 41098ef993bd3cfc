/*
 * Keeps one snapshot per key for the life of the process, with no eviction except an empty write.
 * Both read and write lock the object, so callers always see a whole snapshot.
 */
package plan.jiyiho.cn.daymark.ui.market

import plan.jiyiho.cn.daymark.domain.MarketTemplate

/**
 * 模板市场的进程内内存快照：按 key 缓存已加载的 items / nextBefore / hasMore。
 * 写入空列表时移除该 key 的缓存。
 */
internal object MarketSnapshotCache {
    data class Snapshot(
        val items: List<MarketTemplate>,
        val nextBefore: Long,
        val hasMore: Boolean,
    )

    private val entries = HashMap<String, Snapshot>()

    @Synchronized fun read(key: String): Snapshot? = entries[key]

    @Synchronized fun write(key: String, items: List<MarketTemplate>, nextBefore: Long, hasMore: Boolean) {
        // After an empty write, read returns null, the same result as for a key never written.
        if (items.isEmpty()) entries.remove(key) else entries[key] = Snapshot(items, nextBefore, hasMore)
    }
}
