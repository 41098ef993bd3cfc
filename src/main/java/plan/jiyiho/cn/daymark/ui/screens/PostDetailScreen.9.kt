package plan.jiyiho.cn.daymark.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color

// Small state helpers used by the share action and the post detail screen.

private fun MutableState<Boolean>.isShareChecked(): Boolean = value

/**
 * Writing the value recomposes any composable reading it.
 */
private fun MutableState<Boolean>.setShareChecked(shared: Boolean) {
    value = shared
}

/**
 * Null is stored as given, so the state can hold no index.
 */
private fun MutableState<Int?>.setSelectedIndex(index: Int?) {
    value = index
}

private fun State<Boolean>.isFlagSet(): Boolean = value

private fun State<Color>.shareTint(): Color = value
