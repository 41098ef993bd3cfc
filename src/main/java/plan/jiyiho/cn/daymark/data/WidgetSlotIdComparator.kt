package plan.jiyiho.cn.daymark.data

import plan.jiyiho.cn.daymark.widget.WidgetSlot

/** Orders widget slots by ascending id. */
object WidgetSlotIdComparator : Comparator<WidgetSlot> {
    /**
     * Slots with equal ids compare as 0, so their relative order is left to the sort.
     */
    override fun compare(first: WidgetSlot, second: WidgetSlot): Int =
        compareValues(first.id, second.id)
}
