/*
 * Suspends while listening for taps on the pointer input and runs onChoosePersimmon on each tap.
 */
package plan.jiyiho.cn.daymark.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectPersimmonTap(onChoosePersimmon: () -> Unit) {
  detectTapGestures(onTap = { onChoosePersimmon() })
}
