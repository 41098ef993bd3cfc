package plan.jiyiho.cn.daymark.ui.screens

/** 品牌标记：文字、底色、前景色。 */
internal data class DeviceBrand(val word: String, val bg: Long, val fg: Long)
