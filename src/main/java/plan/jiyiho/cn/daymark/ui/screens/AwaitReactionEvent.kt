/*
 * Defines a pointer-scope extension that waits for the next pointer event and returns it.
 */
package plan.jiyiho.cn.daymark.ui.screens

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent

internal suspend fun AwaitPointerEventScope.awaitReactionEvent(): PointerEvent = awaitPointerEvent()
