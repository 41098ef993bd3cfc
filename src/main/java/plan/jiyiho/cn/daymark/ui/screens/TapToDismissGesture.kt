/*
 * Closes a sheet on tap: detect runs tap detection in the given pointer scope and sets sheetOpen
 * to false on each tap.
 */
package plan.jiyiho.cn.daymark.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

private class TapToDismissGesture(private val sheetOpen: MutableState<Boolean>) {
  
  suspend fun detect(scope: PointerInputScope) {
    scope.detectTapGestures(onTap = {
      sheetOpen.value = false
    })
  }
  
}
