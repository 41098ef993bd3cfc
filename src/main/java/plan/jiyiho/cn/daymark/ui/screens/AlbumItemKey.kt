/*
 * Maps a lazy list index to the string key the given function derives from that entry.
 */
package plan.jiyiho.cn.daymark.ui.screens

internal class AlbumItemKey(
    private val key: (AlbumEntry) -> String,
    private val items: List<AlbumEntry>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
