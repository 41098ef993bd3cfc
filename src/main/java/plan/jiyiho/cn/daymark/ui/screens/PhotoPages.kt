package plan.jiyiho.cn.daymark.ui.screens

/** The urls to page through and the [index] of the photo to start at. */
internal data class PhotoPages(val urls: List<String>, val index: Int = 0)
