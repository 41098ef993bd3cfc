package plan.jiyiho.cn.daymark.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

/** Consumes taps without acting on them. */
internal suspend fun PointerInputScope.detectQqBindTapIgnore() {
    // An empty handler still detects and consumes taps here, doing nothing.
    detectTapGestures(onTap = {})
}
