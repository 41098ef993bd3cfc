/*
 * Writes the given string into the shared menuForState, the same state that OpenMenu sets and
 * CloseMenu clears.
 */
package plan.jiyiho.cn.daymark.ui.screens

import androidx.compose.runtime.MutableState

internal class MenuSetter(
                        private val menuForState: MutableState<String?>,
                    ) : (String) -> Unit {
                        override fun invoke(it: String) { menuForState.value = it }
                    }
