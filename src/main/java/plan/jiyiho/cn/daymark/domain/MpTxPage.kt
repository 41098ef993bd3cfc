package plan.jiyiho.cn.daymark.domain

/** 游标分页。 */
data class MpTxPage(
    val list: List<MpTx> = emptyList(),
    val nextBefore: Long = 0,
    val hasMore: Boolean = false,
)
