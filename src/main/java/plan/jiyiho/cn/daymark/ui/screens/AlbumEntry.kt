/*
 * Pairs an album name and photo count with a cover photo, possibly null.
 */
package plan.jiyiho.cn.daymark.ui.screens

import plan.jiyiho.cn.daymark.data.LocalAlbum

internal data class AlbumEntry(
    val name: String,
    val count: Int,
    val cover: LocalAlbum.LocalPhoto?,
)
