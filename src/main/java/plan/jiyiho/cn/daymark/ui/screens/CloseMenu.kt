/*
 * Zero-argument callback that sets the shared menuForState to null, the value meaning no menu
 * target.
 */
package plan.jiyiho.cn.daymark.ui.screens

import androidx.compose.runtime.MutableState

internal class CloseMenu(
                    private val menuForState: MutableState<String?>,
                ) : () -> Unit {
                    override fun invoke() { menuForState.value = null }
                }
