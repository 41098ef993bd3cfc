package plan.jiyiho.cn.daymark.ui.screens

import java.io.File

/** Maps a list index to the content type of the file at that index. */
internal class ChatInfoRailItemContentType(
    private val contentType: (File) -> Any?,
    private val items: List<File>,
) : (Int) -> Any? {
    /**
     * The index must lie within items, and a null content type is allowed.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
