/*
 * Callback that stores the given PhotoPages in viewerState, replacing any earlier value.
 */
package plan.jiyiho.cn.daymark.ui.screens

import androidx.compose.runtime.MutableState

internal class ViewerSetter(
        private val viewerState: MutableState<PhotoPages?>,
    ) : (PhotoPages) -> Unit {
        override fun invoke(it: PhotoPages) { viewerState.value = it }
    }
