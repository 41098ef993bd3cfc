package plan.jiyiho.cn.daymark.ui.screens

import java.io.File

/** Maps a list index to the key of the file at that index. */
internal class ChatInfoRailItemKey(private val key: (File) -> Any, private val items: List<File>) : (Int) -> Any {
    /**
     * The index must lie within items, and key should give each file a distinct value.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
