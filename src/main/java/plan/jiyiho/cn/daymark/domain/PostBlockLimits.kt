package plan.jiyiho.cn.daymark.domain

/**
 * How much a composable post may hold.
 */
object PostBlockLimits {
    /**
     * validateBlocks checks these against non-blank blocks, counting text after trimming.
     */
    const val MAX_BLOCKS = 20
    const val MAX_TEXT_TOTAL = 4000
    const val MAX_TEXT_EACH = 800
    const val MAX_IMAGES = 3
}
