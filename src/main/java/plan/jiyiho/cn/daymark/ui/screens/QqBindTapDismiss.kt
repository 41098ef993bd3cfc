package plan.jiyiho.cn.daymark.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

/** A tap dismisses the dialog, unless a bind is in progress. */
internal suspend fun PointerInputScope.detectQqBindTapDismiss(onDismiss: () -> Unit, busy: MutableState<Boolean>) {
    // busy is read on each tap, so a bind started later still blocks dismissal.
    detectTapGestures(onTap = { if (!busy.value) onDismiss() })
}
