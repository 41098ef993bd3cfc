/*
 * Maps a lazy list index to the content type the given function returns for that entry.
 */
package plan.jiyiho.cn.daymark.ui.screens

internal class AlbumItemContentType(
    private val contentType: (AlbumEntry) -> Any?,
    private val items: List<AlbumEntry>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
