package plan.jiyiho.cn.daymark.data.account

/** 契约表：rowTypes/bandKinds/sizes/aligns/fonts/paletteKeys + 限额 maxRows 等。 */
data class TemplateCardSpec(
    val rowTypes: List<String>,
    val bandKinds: List<String>,
    val sizes: List<String>,
    val aligns: List<String>,
    val maxRows: Int,
    val maxCharsPerRow: Int,
    val maxCharsTotal: Int,
    val fonts: List<String>,
    val paletteKeys: List<String>,
)
