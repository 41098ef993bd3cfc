package plan.jiyiho.cn.daymark.ui.screens

/** A drag of a block in progress. */
internal class BlockDrag(
    val slots: List<RowBox>,
    val draggedIndex: Int,
    val grabOffset: Float,
    val downY: Float,
    val left: Float,
    val width: Float,
    val blockHeight: Float,
)
