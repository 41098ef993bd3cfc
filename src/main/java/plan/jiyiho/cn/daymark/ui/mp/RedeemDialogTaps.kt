/*
 * Pointer-input helpers for the redeem dialog: one closes the dialog on a tap unless busy, and the
 * other absorbs taps.
 */
package plan.jiyiho.cn.daymark.ui.mp

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

/** 不在处理中时，点击即关闭对话框。 */
internal suspend fun PointerInputScope.dismissOnTap(busy: Boolean, onDismiss: () -> Unit) {
  detectTapGestures(onTap = { if (!busy) onDismiss() })
}

/** 吞掉点击，不做任何事。 */
internal suspend fun PointerInputScope.ignoreTaps() {
  detectTapGestures(onTap = {})
}
