/*
 * Defines the string codes for post body blocks, groups them into lists, maps each code to a
 * Chinese label (unknown codes get the paragraph label), and gives the pattern that image file
 * names must match.
 */
package plan.jiyiho.cn.daymark.domain

/**
 * 帖子正文的块类型。
 */
object PostBlockTypes {
    const val H1 = "h1"        // 标题
    const val BIG = "big"        // 大字居中
    const val P = "p"         // 段落
    const val Q = "q"         // 引用
    const val C = "c"         // 强调行
    const val IMG = "img"       // 图片
    const val MOMENT = "moment"    // 时刻卡
    const val HR = "hr"          // 分隔线
    const val SIG = "sig"         // 落款

    /**
     * LAYOUT_ONLY is built from this list minus P, so both follow its contents.
     */
    val ALL = listOf(H1, BIG, P, Q, C, IMG, MOMENT, HR, SIG)

    /** 含文本的块类型。 */
    val TEXTUAL = listOf(H1, BIG, P, Q, C)

    /** 除段落以外的全部块类型。 */
    val LAYOUT_ONLY = ALL - P

    /** 块类型的中文标签；未知类型按段落处理。 */
    fun label(type: String): String = when (type) {
        H1 -> "标题"
        BIG -> "大字居中"
        P -> "段落"
        Q -> "引用"
        C -> "强调行"
        IMG -> "图片"
        MOMENT -> "时刻卡"
        HR -> "分隔线"
        SIG -> "落款"
        else -> "段落"
    }

    /** 图片块文件名的格式。 */
    val IMAGE_NAME = Regex("^\\d{6}-[0-9a-f]{12}\\.jpg\$")
}
