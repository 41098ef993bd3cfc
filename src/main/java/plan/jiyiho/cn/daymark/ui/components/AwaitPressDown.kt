package plan.jiyiho.cn.daymark.ui.components

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

/** Remembers where each gesture's first pointer goes down, without consuming it. */
private suspend fun PointerInputScope.awaitPressDown(downPos: MutableState<Offset>) {
    awaitEachGesture {
        // The down is recorded even if another handler already consumed it. It is left unconsumed
        // for the others.
        val d = awaitFirstDown(requireUnconsumed = false)
        downPos.value = d.position
    }
}
