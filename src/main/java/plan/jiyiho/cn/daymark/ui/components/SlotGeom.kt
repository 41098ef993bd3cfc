package plan.jiyiho.cn.daymark.ui.components

/** 每张卡的位置、角度、缩放、透明度与前后层信息。 */
class SlotGeom(
    val x: Float,
    val y: Float,
    val deg: Float,
    val scale: Float,
    val alpha: Float,
    val dim: Float,
    val front: Boolean,
)
